package com.garmevan.fieldmobile;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app and calls both plugins as the web side would (see README); not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        System.out.println("FieldStore.info: " + app.callPlugin("FieldStore", "info", new JSObject()).getResult());
        System.out.println("FieldNFC.isAvailable: " + app.callPlugin("FieldNFC", "isAvailable", new JSObject()).getResult());
    }
}
