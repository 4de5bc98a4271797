/*
 * Exercises the FieldNFC plugin against Robolectric's shadow NFC adapter, with MemoryTag objects
 * that Android's own Ndef and NdefFormatable code talks to. start declares NFC hardware before the
 * activity is built so the plugin, loaded in onCreate, finds an adapter. A scan or write call
 * stays pending until a tag is tapped, a newer request interrupts it, or cancel runs; reader mode
 * is expected on only while such a call is pending. tap dispatches the tag and then drains the
 * main looper, so whatever the plugin posts there has run and settled the call before the
 * assertions.
 */
package com.garmevan.fieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

import stubs.nfc.MemoryTag;

@RunWith(RobolectricTestRunner.class)
public class NFCPluginTest {

    /**
     * A URL in the app's own scheme; the manifest routes NDEF intents carrying it to MainActivity.
     */
    private static final String URL = "com.garmevan.fieldmobile://site/7";

    /**
     * Kept so tests can pause, resume and deliver new intents to the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private ShadowNfcAdapter nfc;

    /** Starts the app on a phone with NFC hardware, switched on or off. */
    private void start(boolean enabled, Intent intent) {
        // Declared before the activity is built, since plugins are created and loaded during its
        // onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controller.get();
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        // Set after the activity is up, so the switched-off test relies on the plugin reading the
        // adapter state when a call arrives.
        nfc.setEnabled(enabled);
    }

    private void start() {
        start(true, null);
    }

    private PluginCall call(String method, String... args) {
        JSObject data = new JSObject();
        for (int i = 0; i < args.length; i += 2) data.put(args[i], args[i + 1]);
        return app.callPlugin("FieldNFC", method, data);
    }

    /** Holds the tag to the phone while the pending call waits for one. */
    private void tap(MemoryTag tag) {
        tap(tag.discover());
    }

    private void tap(Tag tag) {
        nfc.dispatchTagDiscovered(tag);
        // Draining the main looper lets the plugin's posted work run, so the pending call has
        // settled when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PluginCall write(MemoryTag tag, String text) {
        PluginCall call = call("write", "text", text);
        tap(tag);
        // Whatever the outcome of a write, reader mode must be off again afterwards.
        assertFalse(nfc.isInReaderMode());
        return call;
    }

    private static NdefMessage message(NdefRecord record) {
        return new NdefMessage(new NdefRecord[] {record});
    }

    @Test
    public void withoutNfcHardwareCallsReject() throws Exception {
        // setupActivity without declaring the NFC feature, so the app sees no hardware.
        app = Robolectric.setupActivity(MainActivity.class);
        assertFalse(call("isAvailable").getResult().getBoolean("available"));
        // The scan is rejected at once instead of waiting for a tag.
        assertEquals("This phone has no NFC.", call("scan").getErrorMessage());
    }

    @Test
    public void withNfcSwitchedOffCallsReject() throws Exception {
        start(false, null);
        JSObject off = call("isAvailable").getResult();
        assertTrue(off.getBoolean("available"));
        assertFalse(off.getBoolean("enabled"));
        // Hardware present but switched off: available is true, enabled is false, and write
        // rejects without waiting.
        assertEquals("NFC is switched off in the phone settings.", call("write", "text", "x").getErrorMessage());
    }

    @Test
    public void aTagWithTheAppsUrlStartsItAndTheUrlIsHandedOutOnce() throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(URL));
        // Resolves the intent against the manifest to prove the app is the one the system starts
        // for such a tag.
        assertEquals(MainActivity.class.getName(),
            RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        start(true, intent);
        assertEquals(URL, call("getLaunchUrl").getResult().getString("url"));
        // The launch URL is handed out once; a second request gets an empty string.
        assertEquals("", call("getLaunchUrl").getResult().getString("url"));
    }

    @Test
    public void scanReadsTheFirstUriOrTextRecordAndRejectsAnEmptyTag() throws Exception {
        start();
        PluginCall uri = call("scan");
        assertTrue(nfc.isInReaderMode());
        tap(new MemoryTag(message(NdefRecord.createUri(URL)), 512));
        assertEquals(URL, uri.getResult().getString("text"));
        // Technologies are reported by short name, joined by a comma and a space.
        assertEquals("NfcA, Ndef", uri.getResult().getString("tech"));
        assertFalse(nfc.isInReaderMode());

        PluginCall text = call("scan");
        tap(new MemoryTag(new NdefMessage(new NdefRecord[] {
            NdefRecord.createApplicationRecord("x.y"), NdefRecord.createTextRecord("sl", "Njiva 12")}), 512));
        assertEquals("Njiva 12", text.getResult().getString("text"));

        PluginCall empty = call("scan");
        tap(new MemoryTag(null, 512));
        // A tag with no message is rejected, naming its technologies in parentheses.
        assertEquals("The tag is empty or carries no NDEF record (NfcA, Ndef).", empty.getErrorMessage());
    }

    @Test
    public void writeStoresTheRecordWithTheApplicationRecordAndVerifiesIt() throws Exception {
        start();
        // Empty text is rejected before any tag is awaited.
        assertEquals("Nothing to write.", call("write", "text", "").getErrorMessage());

        MemoryTag tag = new MemoryTag(null, 512);
        // 512 bytes hold the URI record plus the application record.
        JSObject result = write(tag, URL).getResult();
        assertTrue(result.getBoolean("ok"));
        assertTrue(result.getBoolean("verified"));
        assertTrue(result.getBoolean("aar"));
        NdefRecord[] records = tag.message.getRecords();
        assertEquals(URL, records[0].toUri().toString());
        // The second record names the app's package, so tapping the tag opens this app.
        assertEquals(NdefRecord.createApplicationRecord("com.garmevan.fieldmobile"), records[1]);
    }

    @Test
    public void writeFitsSmallTagsAndReportsTagsItCannotWrite() throws Exception {
        start();
        // The exact size of a message holding only the text record with language "en", the form
        // the plugin writes for plain text.
        int recordOnly = message(NdefRecord.createTextRecord("en", "Parcela 7")).toByteArray().length;
        MemoryTag small = new MemoryTag(null, recordOnly);
        JSObject fitted = write(small, "Parcela 7").getResult();
        // With room for the record alone, the application record is dropped and the write still
        // verifies.
        assertFalse(fitted.getBoolean("aar"));
        assertTrue(fitted.getBoolean("verified"));
        assertEquals(1, small.message.getRecords().length);

        // One byte less and even the bare record does not fit, so the write is rejected.
        String tooLarge = write(new MemoryTag(null, recordOnly - 1), "Parcela 7").getErrorMessage();
        assertTrue(tooLarge, tooLarge.startsWith("The record is too large: "));

        MemoryTag locked = new MemoryTag(null, 512);
        // discover then reports the read-only card state, and ndefWrite refuses.
        locked.readOnly = true;
        assertEquals("The tag is locked (read only).", write(locked, "x").getErrorMessage());

        MemoryTag lost = new MemoryTag(null, 512);
        // A gone tag answers every operation with an I/O error, which the plugin reports as a
        // broken connection.
        lost.gone = true;
        String broke = write(lost, "x").getErrorMessage();
        assertTrue(broke, broke.startsWith("The connection to the tag broke: "));

        // A tag reporting only NfcA, with neither Ndef nor NdefFormatable, so the rejection lists
        // just NfcA.
        Tag noNdef = new Tag(new byte[] {1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 1, 1L, lost);
        PluginCall unsupported = call("write", "text", "x");
        tap(noNdef);
        assertTrue(unsupported.getErrorMessage().startsWith("This tag does not support NDEF. It reports: NfcA."));
    }

    @Test
    public void writeRetriesALostConnectionOnceAndFormatsAnUnformattedTag() throws Exception {
        start();
        MemoryTag flaky = new MemoryTag(null, 512) {
            int connects;

            @Override
            public int connect(int handle, int technology) {
                // Fails only the first connect; the write still verifies, so one retry after a
                // lost connection is enough.
                return connects++ == 0 ? -1 : super.connect(handle, technology);
            }
        };
        assertTrue(write(flaky, "x").getResult().getBoolean("verified"));

        MemoryTag blank = new MemoryTag(null, 512);
        // An unformatted tag reports NdefFormatable instead of Ndef; the write formats it and the
        // message still lands on it.
        blank.formatted = false;
        JSObject result = write(blank, "Parcela 7").getResult();
        assertTrue(result.getBoolean("ok"));
        assertTrue(blank.formatted);
        assertEquals(message(NdefRecord.createTextRecord("en", "Parcela 7")).getRecords()[0], blank.message.getRecords()[0]);
    }

    @Test
    public void cancelNewRequestsAndPausingSettleOrKeepThePendingCall() throws Exception {
        start();
        PluginCall first = call("scan");
        PluginCall second = call("scan");
        // A second scan rejects the first pending one with this message.
        assertEquals("Interrupted by a new request", first.getErrorMessage());

        PluginCall[] third = new PluginCall[1];
        tap(new MemoryTag(message(NdefRecord.createUri(URL)), 512) {
            @Override
            public int connect(int handle, int technology) {
                // A scan started while the plugin is still handling the tapped tag interrupts the
                // second call and becomes the pending one.
                if (third[0] == null) third[0] = call("scan");
                return super.connect(handle, technology);
            }
        });
        assertEquals("Interrupted by a new request", second.getErrorMessage());
        // The third scan is still waiting, so reader mode stays on.
        assertTrue(nfc.isInReaderMode());

        PluginCall cancel = call("cancel");
        assertEquals("Cancelled", third[0].getErrorMessage());
        assertFalse(nfc.isInReaderMode());
        // cancel rejects the pending call, turns reader mode off and resolves itself.
        assertNotNull(cancel.getResult());

        PluginCall kept = call("scan");
        controller.pause();
        assertFalse(nfc.isInReaderMode());
        // Pausing turns reader mode off but leaves the pending call unsettled.
        assertNull(kept.getResult());
        assertNull(kept.getErrorMessage());
        controller.resume();
        tap(new MemoryTag(message(NdefRecord.createUri(URL)), 512));
        // After resume a tap still resolves the call that was kept across the pause.
        assertEquals(URL, kept.getResult().getString("text"));
    }

    @Test
    public void nfcIntentsReachingTheRunningAppBecomeTagEvents() throws Exception {
        start();
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(URL)));
        List<String> urls = new ArrayList<>();
        app.getPlugin("FieldNFC").addListener("tag", data -> urls.add(data.optString("url")));
        // The event arrived before any listener existed, so it was retained and handed to the
        // first listener added.
        assertEquals(List.of(URL), urls);

        Intent text = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message(NdefRecord.createTextRecord("en", "Njiva 12"))});
        controller.newIntent(text);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        // A tag intent carrying NDEF extras yields its text in the url field, while a plain VIEW
        // intent produces no event.
        assertEquals(List.of(URL, "Njiva 12"), urls);
    }
}
