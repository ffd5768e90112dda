/*
 * Checks the EmployeeSecurity plugin end to end by posting JSON calls through the started
 * activity's bridge, as the web layer would, and reading the bridge's reply from the WebView. Each
 * test fakes Android services through Robolectric shadows: biometric and keyguard state, the
 * biometric prompt's outcome, granted or refused permissions, and simulated location fixes. Every
 * call follows the same order: post, idle the loopers so the plugin thread and main thread finish,
 * then parse the last evaluated JavaScript.
 */
package com.galritro.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;

/** Calls the plugin as the web layer does, through the bridge of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeSecurityPluginTest {
    private MainActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist before any call is posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locations = shadowOf(activity.getSystemService(LocationManager.class));
    }

    /** Posts a call as Capacitor's native-bridge.js does and waits for it to run. */
    private void post(String method, String options) {
        // The handler registered as "androidBridge" receives the message; callbackId, pluginId,
        // methodName and options are the fields the bridge routes on.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"EmployeeSecurity\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle(Duration.ZERO);
    }

    /** Runs what the plugin thread and the main looper hold, then lets the given time pass. */
    private void idle(Duration duration) {
        // Several passes let work that one looper posts to another, such as the plugin thread
        // resolving onto the main thread, run within the same call.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        // Only the main looper's clock is advanced, which is what fires the plugin's timeouts and
        // spaces out location updates.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The last answer the bridge evaluated on the WebView: data on success, else the error. */
    private JSONObject answer() throws Exception {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The reply is the argument of a call, so the text between the first '(' and the last ')'
        // is parsed as JSON; a success flag picks data or error.
        JSONObject result = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return result.getBoolean("success") ? result.getJSONObject("data") : result.getJSONObject("error");
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private Location fix(float accuracy, long time, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Elapsed realtime is always set to now, so any staleness a test needs has to come from
        // the wall-clock time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        return location;
    }

    @Test
    public void checkBiometryReportsBiometricOrSecureLockScreen() throws Exception {
        post("checkBiometry", "{}");
        JSONObject data = answer();
        assertTrue(data.getBoolean("available"));
        assertTrue(data.getBoolean("biometric"));
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, data.getInt("code"));

        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // With biometrics off but the device secure, available stays true through the lock screen
        // while biometric turns false and the code becomes the no-hardware value.
        biometrics.setCanAuthenticate(false);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        post("checkBiometry", "{}");
        data = answer();
        assertTrue(data.getBoolean("available"));
        assertEquals(false, data.getBoolean("biometric"));
        assertTrue(data.getBoolean("deviceSecure"));
        assertEquals(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, data.getInt("code"));
    }

    @Test
    public void authenticateResolvesOnSuccessAndRejectsOnLockout() throws Exception {
        // The title from options must reach the shown prompt; subtitle and cancelTitle are passed
        // but not checked.
        post("authenticate", "{\"title\":\"Sign in\",\"subtitle\":\"Shift\",\"cancelTitle\":\"No\"}");
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(Duration.ZERO);
        assertTrue(answer().getBoolean("success"));

        post("authenticate", "{}");
        // The error code from the prompt is passed through as BIOMETRIC_ERROR_ followed by the
        // number, and the message is kept as given.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        idle(Duration.ZERO);
        JSONObject error = answer();
        assertEquals("BIOMETRIC_ERROR_7", error.getString("code"));
        assertEquals("Too many attempts", error.getString("message"));
    }

    @Test
    public void getLocationResolvesAFixWithinDesiredAccuracy() throws Exception {
        grantLocation();
        post("getLocation", "{\"timeout\":10000,\"desiredAccuracy\":20}");
        long now = System.currentTimeMillis();
        // An accuracy of 10 m meets the requested 20 m, so this one fix should resolve the call
        // before the 10 s timeout.
        locations.simulateLocation(fix(10f, now, false));
        idle(Duration.ZERO);
        JSONObject data = answer();
        assertEquals(52.52, data.getDouble("latitude"), 1e-9);
        assertEquals(13.40, data.getDouble("longitude"), 1e-9);
        assertEquals(10.0, data.getDouble("accuracy"), 1e-6);
        assertEquals(false, data.getBoolean("isMock"));
        assertEquals("gps", data.getString("provider"));
        assertEquals(now, data.getLong("time"));
    }

    @Test
    public void getLocationRejectsWhenPermissionRefusedOrProvidersOff() throws Exception {
        post("getLocation", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A denial is given for every requested permission, including coarse location, so no
        // partial grant is possible.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        idle(Duration.ZERO);
        assertEquals("LOCATION_DENIED", answer().getString("code"));

        grantLocation();
        // With both providers off, the call rejects as soon as it is posted, even though
        // permission is granted.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        post("getLocation", "{}");
        assertEquals("LOCATION_DISABLED", answer().getString("code"));
    }

    @Test
    public void getLocationFinishesEarlyOnMockFixAndIgnoresStaleFix() throws Exception {
        grantLocation();
        post("getLocation", "{\"timeout\":10000,\"desiredAccuracy\":5}");
        long now = System.currentTimeMillis();
        // 8 m misses the 5 m target, so the call keeps waiting for a better fix.
        locations.simulateLocation(fix(8f, now, false));
        idle(Duration.ofSeconds(1)); // updates come at most once a second
        // A mock fix ends the call at once, even at 50 m, which is worse than the fix already
        // held.
        locations.simulateLocation(fix(50f, now, true));
        idle(Duration.ZERO);
        JSONObject data = answer();
        assertTrue(data.getBoolean("isMock"));
        assertEquals(50.0, data.getDouble("accuracy"), 1e-6);

        post("getLocation", "{\"timeout\":3000}");
        // The fix is very precise but stamped 60 s in the past, so it is ignored, and advancing
        // just past the 3000 ms timeout must reject.
        locations.simulateLocation(fix(1f, System.currentTimeMillis() - 60_000, false));
        idle(Duration.ofMillis(3001));
        assertEquals("LOCATION_TIMEOUT", answer().getString("code"));
    }
}
