/*
 * Exposes three calls to the Capacitor web layer. checkBiometry reports whether a biometric or a
 * lock screen is available, authenticate shows a system prompt and settles the call on success or
 * error, and getLocation returns one fix tagged with a mock flag. Both biometric calls take their
 * authenticator mask from authenticators() and consult deviceSecure(). getLocation first obtains
 * the location permission, then startLocation listens on the enabled providers until a good enough
 * fix arrives or the timeout expires. The listener, finish and timeout steps all run on the main
 * looper, so the shared arrays need no locking.
 */
package com.galritro.employee;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Native security plugin:
 * — Biometric / device-credential check and prompt (biometrics, falling back
 *   to the phone's PIN/pattern).
 * — A one-shot native location read that also reports whether the fix is a
 *   mock location (isFromMockProvider/isMock).
 */
@CapacitorPlugin(
    name = "EmployeeSecurity",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class EmployeeSecurityPlugin extends Plugin {

    // Chooses the authenticator bit mask by API level; below Android 11 (R) the DEVICE_CREDENTIAL
    // bit is left out, and authenticate enables the PIN fallback through
    // setDeviceCredentialAllowed instead.
    private int authenticators() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // BIOMETRIC_WEAK | BIOMETRIC_STRONG | DEVICE_CREDENTIAL (PIN/pattern fallback)
            return BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.BIOMETRIC_STRONG;
    }

    // True when the lock screen has a PIN, pattern or password; false if the keyguard service is
    // unavailable.
    private boolean deviceSecure() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    @PluginMethod
    public void checkBiometry(PluginCall call) {
        BiometricManager bm = BiometricManager.from(getContext());
        // Clearing DEVICE_CREDENTIAL makes this ask about biometrics alone on every API level, so
        // result and biometric ignore the PIN fallback.
        int result = bm.canAuthenticate(authenticators() & ~BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        boolean biometric = result == BiometricManager.BIOMETRIC_SUCCESS;

        JSObject ret = new JSObject();
        // Counts as available with a usable biometric or a PIN, pattern or password. code is the
        // raw canAuthenticate value for biometrics alone, without the PIN fallback.
        ret.put("available", biometric || deviceSecure());
        ret.put("biometric", biometric);
        ret.put("deviceSecure", deviceSecure());
        ret.put("code", result);
        call.resolve(ret);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        String title = call.getString("title", "U-HR");
        String subtitle = call.getString("subtitle", "");
        String cancel = call.getString("cancelTitle", "Cancel");

        // The prompt is built and shown on the UI thread; the call stays open until one of the two
        // callbacks or the catch block settles it.
        getActivity().runOnUiThread(() -> {
            try {
                BiometricPrompt prompt = new BiometricPrompt(
                    getActivity(),
                    ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        // Only success and error are handled, so a rejected finger leaves the
                        // prompt open for another try instead of settling the call.
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            JSObject ret = new JSObject();
                            ret.put("success", true);
                            call.resolve(ret);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // Cancellation, lockout and a tap on the negative button all arrive
                            // here, with the library's error code appended to the rejection code.
                            call.reject(errString.toString(), "BIOMETRIC_ERROR_" + errorCode);
                        }
                    }
                );

                BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle);

                // Unlike checkBiometry, this mask includes DEVICE_CREDENTIAL on R and later, so
                // biometricOk can be true there with only a PIN set; it affects only the pre-R
                // branches.
                int auth = authenticators();
                boolean biometricOk = BiometricManager.from(getContext())
                    .canAuthenticate(auth) == BiometricManager.BIOMETRIC_SUCCESS;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and later the prompt offers its own PIN option because the mask allows
                    // device credentials, so no negative button is set.
                    builder.setAllowedAuthenticators(auth);
                } else if (!biometricOk && deviceSecure()) {
                    // No usable biometric — accept the phone's PIN/pattern instead.
                    builder.setDeviceCredentialAllowed(true);
                } else {
                    // Pre-R path, reached when a biometric is usable or no lock screen exists; the
                    // negative button text is required here, and its tap comes back through
                    // onAuthenticationError.
                    builder.setAllowedAuthenticators(auth).setNegativeButtonText(cancel);
                }

                prompt.authenticate(builder.build());
            } catch (Exception e) {
                // Failures while building or showing the prompt are reported as
                // BIOMETRIC_UNAVAILABLE instead of escaping the UI thread.
                call.reject(e.getMessage(), "BIOMETRIC_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void getLocation(PluginCall call) {
        // Capacitor saves the call and later invokes the method named by this string, so the name
        // must match locationPermsCallback exactly.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermsCallback");
            return;
        }
        startLocation(call);
    }

    @PermissionCallback
    private void locationPermsCallback(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            startLocation(call);
        } else {
            call.reject("Location permission denied", "LOCATION_DENIED");
        }
    }

    private void startLocation(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            call.reject("Location unavailable", "LOCATION_UNAVAILABLE");
            return;
        }

        // Both providers are registered when enabled, and the first acceptable fix from either one
        // wins.
        List<String> providers = new ArrayList<>();
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);

        if (providers.isEmpty()) {
            call.reject("Location services are disabled", "LOCATION_DISABLED");
            return;
        }

        // Defaults: 20000 ms before the timeout resolves the best fix, and 30 m as the accuracy
        // that ends the wait early. Example: fixes of 45 m and then 25 m; the first is kept as
        // best, and the second finishes at once.
        final int timeoutMs = call.getInt("timeout", 20000);
        final float desiredAccuracy = call.getFloat("desiredAccuracy", 30f);
        final long startedAt = System.currentTimeMillis();
        // Best fix seen so far; resolved on timeout if none is accurate enough.
        final Location[] best = new Location[1];
        // Keeps finish to a single run, even though both an early fix and the delayed timeout post
        // it; the single-element arrays let the lambdas and listener update the values they
        // capture.
        final boolean[] done = new boolean[1];
        final Handler handler = new Handler(Looper.getMainLooper());

        // Holds the listener so that finish, declared before it, can unregister it.
        final LocationListener[] holder = new LocationListener[1];
        Runnable finish = () -> {
            if (done[0]) return;
            done[0] = true;
            try {
                // A single listener is shared, so this stops updates from every provider at once.
                lm.removeUpdates(holder[0]);
            } catch (Exception ignore) {}

            if (best[0] == null) {
                call.reject("Could not determine location", "LOCATION_TIMEOUT");
                return;
            }
            call.resolve(toJs(best[0]));
        };

        holder[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Ignores fixes stamped more than 5 s before the request.
                if (location.getTime() < startedAt - 5_000) return;
                // A lower getAccuracy means a tighter radius in metres, so the smallest seen is
                // kept as the fallback.
                if (best[0] == null || location.getAccuracy() < best[0].getAccuracy()) {
                    best[0] = location;
                }
                // A mock fix or one within desiredAccuracy finishes early.
                if (isMock(location) || location.getAccuracy() <= desiredAccuracy) {
                    // Replaces best even when a more accurate fix came earlier, so a mock fix is
                    // the one reported and its isMock flag reaches the caller.
                    best[0] = location;
                    // Posted rather than run directly so finish executes after this callback
                    // returns; repeated posts are absorbed by done.
                    handler.post(finish);
                }
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        handler.post(() -> {
            try {
                for (String p : providers) {
                    // Asks for updates at most every 1000 ms with no minimum distance, delivered
                    // on the main looper.
                    lm.requestLocationUpdates(p, 1000, 0f, holder[0], Looper.getMainLooper());
                }
            } catch (Exception e) {
                // Keeps a fix from a provider registered before the failure from resolving the
                // rejected call, and stops that provider's updates.
                done[0] = true;
                lm.removeUpdates(holder[0]);
                call.reject(e.getMessage(), "LOCATION_ERROR");
                return;
            }
            // The timeout starts only after every provider is registered; it stays queued after an
            // early finish but then returns at once because done is set.
            handler.postDelayed(finish, timeoutMs);
        });
    }

    private boolean isMock(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // isMock exists from Android 12 (S); earlier versions use isFromMockProvider.
            return location.isMock();
        }
        return location.isFromMockProvider();
    }

    private JSObject toJs(Location l) {
        JSObject ret = new JSObject();
        ret.put("latitude", l.getLatitude());
        ret.put("longitude", l.getLongitude());
        ret.put("accuracy", l.getAccuracy());
        ret.put("isMock", isMock(l));
        ret.put("provider", l.getProvider());
        // The fix's own timestamp in epoch milliseconds, the same clock the staleness check
        // compares against System.currentTimeMillis.
        ret.put("time", l.getTime());
        return ret;
    }
}
