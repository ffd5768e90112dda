/*
 * Starts the Capacitor bridge activity with the EmployeeSecurity plugin registered so the web
 * layer can call it.
 */
package com.galritro.employee;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate, which creates the bridge.
        registerPlugin(EmployeeSecurityPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
