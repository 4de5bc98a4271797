package com.garmevan.fieldmobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * FieldMobile — main activity of the Android app; starts Capacitor and registers the native plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate(), which loads the bridge.
        registerPlugin(FieldStorePlugin.class);
        registerPlugin(NFCPlugin.class);
        // The bridge built here only sees plugins registered above, so both registerPlugin calls
        // stay first.
        super.onCreate(savedInstanceState);
    }
}
