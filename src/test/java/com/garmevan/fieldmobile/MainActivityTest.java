/*
 * Starts MainActivity under Robolectric and checks that both plugins were registered, created and
 * loaded by its startup: FieldStore answers info with its root folder, which already exists, and
 * FieldNFC answers isAvailable.
 */
package com.garmevan.fieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersCreatesAndLoadsBothPlugins() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        PluginCall info = activity.callPlugin("FieldStore", "info", new JSObject());
        File root = new File(activity.getExternalFilesDir(null), "FieldMobile");
        assertEquals(root.getAbsolutePath(), info.getResult().getString("root"));
        // The root folder exists straight after start, before any write.
        assertTrue(root.isDirectory());

        PluginCall nfc = activity.callPlugin("FieldNFC", "isAvailable", new JSObject());
        // No NFC system feature was declared here, so available is false.
        assertEquals(false, nfc.getResult().getBoolean("available"));
    }
}
