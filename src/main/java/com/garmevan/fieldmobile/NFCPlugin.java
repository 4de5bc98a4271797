package com.garmevan.fieldmobile;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * NFC tag reading and writing for the Capacitor WebView, driven from
 * JavaScript with one-shot promise calls.
 *
 * Two modes of operation:
 *   * While a "scan" or "write" call is pending, the Activity enters reader
 *     mode for NFC-A, NFC-B, NFC-F and NFC-V tags.
 *   * Outside those calls, NFC intents delivered to the Activity are reported
 *     as "tag" events carrying the URL or text found on the tag.
 */
@CapacitorPlugin(name = "FieldNFC")
public class NFCPlugin extends Plugin {

    /**
     * Null when the phone has no NFC; ensureNfc and stopReader check for this.
     */
    private NfcAdapter adapter;

    /** The call awaiting the next scan or write. */
    private PluginCall pendingCall;
    /** Whether the pending call reads or writes. */
    private String pendingMode;
    /** Text waiting to be written to the next tag. */
    private String pendingPayload;

    /** Whether the last write included the Android Application Record. */
    private boolean lastWriteHadAar;

    /** URL that brought the app to the front, kept for JS that loads late. */
    private String launchUrl;

    @Override
    public void load() {
        adapter = NfcAdapter.getDefaultAdapter(getContext());
        String url = extractUrl(getActivity() != null ? getActivity().getIntent() : null);
        if (url != null) launchUrl = url;
    }

    // ── calls from JavaScript ──

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", adapter != null);
        ret.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(ret);
    }

    @PluginMethod
    public void getLaunchUrl(PluginCall call) {
        // Hands out the launch URL once, then forgets it.
        JSObject ret = new JSObject();
        // An empty string, not null, means there is no launch URL.
        ret.put("url", launchUrl == null ? "" : launchUrl);
        launchUrl = null;
        call.resolve(ret);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        if (!ensureNfc(call)) return;
        startReader(call, "scan", null);
    }

    @PluginMethod
    public void write(PluginCall call) {
        if (!ensureNfc(call)) return;
        String text = call.getString("text", "");
        // The default already covers a missing key; the null check covers an explicit null.
        if (text == null || text.isEmpty()) { call.reject("Nothing to write."); return; }
        startReader(call, "write", text);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Reader mode goes off first, so no tag can arrive for the call being rejected.
        stopReader();
        if (pendingCall != null) {
            pendingCall.reject("Cancelled");
            pendingCall = null;
        }
        call.resolve();
    }

    // ── reader mode ──

    private boolean ensureNfc(PluginCall call) {
        if (adapter == null) { call.reject("This phone has no NFC."); return false; }
        if (!adapter.isEnabled()) { call.reject("NFC is switched off in the phone settings."); return false; }
        return true;
    }

    private synchronized void startReader(PluginCall call, String mode, String payload) {
        if (pendingCall != null) {
            // Only one tag session at a time; the older call gives way to the new one.
            pendingCall.reject("Interrupted by a new request");
            pendingCall = null;
        }
        // Keeps the call retained after this method returns so onTag can settle it later.
        call.setKeepAlive(true);
        pendingCall = call;
        pendingMode = mode;
        // Mode and payload are read later from the NFC driver's thread in onTag.
        pendingPayload = payload;

        Bundle opts = new Bundle();
        // Presence check delay, in milliseconds.
        opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
        adapter.enableReaderMode(
            getActivity(),
            this::onTag,
            NfcAdapter.FLAG_READER_NFC_A
                | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F
                | NfcAdapter.FLAG_READER_NFC_V,
            opts
        );
    }

    private void stopReader() {
        // Reader mode belongs to the Activity; drop it once the session with
        // the tag is over.
        try {
            if (adapter != null && getActivity() != null) {
                adapter.disableReaderMode(getActivity());
            }
        } catch (Exception ignored) { }
    }

    /** Called on the NFC driver's own thread, not the UI thread. */
    private void onTag(Tag tag) {
        // Copied to locals together, under the lock startReader holds, because this runs off the UI
        // thread while cancel or a new request can clear or replace the fields at any time.
        final PluginCall call;
        final String mode;
        final String payload;
        synchronized (this) {
            call = pendingCall;
            mode = pendingMode;
            payload = pendingPayload;
        }
        if (call == null) {
            // No call is waiting for this tag; ignore it.
            stopReader();
            return;
        }
        try {
            if ("write".equals(mode)) {
                String verified = writeTag(tag, payload);
                JSObject ret = new JSObject();
                ret.put("ok", true);
                // A null read-back, or text that differs from the payload, reports false; the
                // write itself still counts as ok.
                ret.put("verified", verified != null && verified.equals(payload));
                ret.put("aar", lastWriteHadAar);
                ret.put("tech", techList(tag));
                finish(call, ret, null);
            } else {
                String text = readTag(tag);
                if (text == null) {
                    finish(call, null, "The tag is empty or carries no NDEF record (" + techList(tag) + ").");
                } else {
                    JSObject ret = new JSObject();
                    ret.put("text", text);
                    ret.put("tech", techList(tag));
                    finish(call, ret, null);
                }
            }
        } catch (Exception e) {
            finish(call, null, msg(e));
        }
    }

    /**
     * Every outcome of a tag session ends here: unless a newer call has taken the slot meanwhile,
     * reader mode goes off and the slot is freed; the call is settled once.
     */
    private void finish(PluginCall call, JSObject result, String error) {
        synchronized (this) {
            if (pendingCall == call) {
                stopReader();
                // Cleared before the promise settles, so a new scan started from the JS callback is
                // not wiped out by this call.
                pendingCall = null;
            }
        }
        if (getActivity() == null) {
            // No UI thread to hop to (Activity already gone).
            if (error != null) call.reject(error); else call.resolve(result);
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (error != null) call.reject(error); else call.resolve(result);
        });
    }

    // ── writing ──

    /**
     * Writes the payload to the tag and reads it back.
     *
     * The Android Application Record goes alongside the URI or text when it
     * fits, and is dropped only when the tag is too small for it. Returns the
     * text read back, or null when nothing could be read back.
     */
    private String writeTag(Tag tag, String text) throws Exception {
        NdefMessage withAar = buildMessage(text, true);
        byte[] data = withAar.toByteArray();
        // Set on every write before the fallback decision; only the success result in onTag reads
        // it.
        lastWriteHadAar = true;

        // Capacity as the tag reports it, without connecting.
        int max = maxSizeOf(tag);
        NdefMessage message = withAar;
        // A max of 0 means the capacity is unknown (no Ndef tech, or getMaxSize failed), so the
        // Application Record is kept and the check after connect decides.
        if (max > 0 && data.length > max) {
            NdefMessage without = buildMessage(text, false);
            byte[] dataWithout = without.toByteArray();
            if (dataWithout.length <= max) {
                message = without;
                data = dataWithout;
                lastWriteHadAar = false;
            }
            // Otherwise even the record on its own does not fit; let the connection
            // check below report it, naming both sizes.
        }

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // Up to two attempts: a lost tag or broken connection during the
            // write is tried once more, anything else fails at once.
            Exception last = null;
            // Each attempt opens a fresh connection, and the finally block closes it whether the
            // attempt returns, retries or throws.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    ndef.connect();
                    if (!ndef.isWritable()) throw new Exception("The tag is locked (read only).");
                    // Checked again after connect because the earlier size could be 0 (unknown)
                    // and this one comes from the connected tag.
                    int connectedMax = ndef.getMaxSize();
                    if (connectedMax > 0 && data.length > connectedMax) {
                        throw new Exception("The record is too large: " + data.length + " B, but the tag holds " + connectedMax + " B.");
                    }
                    ndef.writeNdefMessage(message);
                    // Read back on the same connection; if that fails the write
                    // simply stays unverified.
                    try {
                        NdefMessage readBack = ndef.getNdefMessage();
                        // Returning here still runs the finally below, so the connection is
                        // closed.
                        if (readBack == null) return null;
                        for (NdefRecord r : readBack.getRecords()) {
                            String s = recordToString(r);
                            if (s != null) return s;
                        }
                        return null;
                    } catch (Exception e) {
                        return null;
                    }
                } catch (TagLostException e) {
                    last = new Exception("The tag was moved too soon — hold the phone against it until it says the tag is written.");
                } catch (IOException e) {
                    last = new Exception("The connection to the tag broke: " + msg(e) + " — try again, holding it steady.");
                } catch (Exception e) {
                    // Locked, too small or otherwise final; retrying cannot help.
                    throw e;
                } finally {
                    try { ndef.close(); } catch (Exception ignored) { }
                }
            }
            throw last != null ? last : new Exception("Writing failed.");
        }

        // Unformatted tags show up as NdefFormatable rather than Ndef.
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) {
            throw new Exception("This tag does not support NDEF. It reports: " + techList(tag)
                + ". Format it with an app such as NFC Tools (Other / Format memory) and try again.");
        }
        try {
            formatable.connect();
            formatable.format(message);
        } catch (TagLostException e) {
            throw new Exception("The tag was moved too soon — hold the phone against it until it says the tag is written.");
        } finally {
            try { formatable.close(); } catch (Exception ignored) { }
        }
        // The format path does no read-back; returning the input makes "verified" come out true.
        return text;
    }

    /**
     * The message to write. With the Application Record it is two records; without
     * it, the URI or text record alone. Both the first attempt and the fallback
     * are built here, so the two always carry the same text.
     */
    private NdefMessage buildMessage(String text, boolean withAndroidAppRecord) {
        // Anything containing "://" becomes a URI record; everything else becomes a text record
        // tagged "en".
        NdefRecord record = text.contains("://")
            ? NdefRecord.createUri(text)
            : NdefRecord.createTextRecord("en", text);
        if (!withAndroidAppRecord) return new NdefMessage(new NdefRecord[]{ record });
        // The AAR ties the tag to this package.
        NdefRecord aar = NdefRecord.createApplicationRecord(getContext().getPackageName());
        return new NdefMessage(new NdefRecord[]{ record, aar });
    }

    private int maxSizeOf(Tag tag) {
        Ndef n = Ndef.get(tag);
        if (n == null) return 0;
        // Called without connecting; any failure maps to 0, which callers treat as "size unknown".
        try { return n.getMaxSize(); } catch (Exception e) { return 0; }
    }

    /** Returns the first NDEF text or URI found, or null if there is none. */
    private String readTag(Tag tag) throws Exception {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) return null;
        try {
            ndef.connect();
            NdefMessage msg = ndef.getNdefMessage();
            if (msg == null) return null;
            for (NdefRecord r : msg.getRecords()) {
                String s = recordToString(r);
                if (s != null) return s;
            }
            return null;
        } catch (TagLostException e) {
            throw new Exception("The tag was moved too soon — hold the phone against it until it finishes reading.");
        } finally {
            try { ndef.close(); } catch (Exception ignored) { }
        }
    }

    private String recordToString(NdefRecord r) {
        try {
            // Any malformed record ends up as null, so callers move on to the next record.
            if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                if (Arrays.equals(r.getType(), NdefRecord.RTD_URI)) {
                    Uri u = r.toUri();
                    return u != null ? u.toString() : null;
                }
                if (Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
                    // Text record: the low six bits of the first byte give the
                    // language-code length; the text follows the language code.
                    byte[] payload = r.getPayload();
                    // Worked example: first byte 0x02 and language "en" give langLen 2, so the
                    // text starts at index 3 and is payload.length - 3 bytes long. An empty or too
                    // short payload throws, and the catch below turns it into null.
                    // The top bit marks UTF-16 text instead of UTF-8.
                    int langLen = payload[0] & 0x3F;
                    return new String(payload, langLen + 1, payload.length - 1 - langLen,
                        (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                }
            }
            // The whole payload is returned as UTF-8, with no prefix byte to skip.
            if (r.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) {
                return new String(r.getPayload(), StandardCharsets.UTF_8);
            }
            if (r.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                return new String(r.getPayload(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) { }
        return null;
    }

    // ── helpers ──

    private String techList(Tag tag) {
        if (tag == null) return "unknown";
        StringBuilder sb = new StringBuilder();
        for (String t : tag.getTechList()) {
            if (sb.length() > 0) sb.append(", ");
            // Keeps the simple class name, e.g. "android.nfc.tech.NfcA" becomes "NfcA".
            sb.append(t.substring(t.lastIndexOf('.') + 1));
        }
        return sb.length() == 0 ? "unknown" : sb.toString();
    }

    private String msg(Exception e) {
        String m = e.getMessage();
        // Falls back to the class name, e.g. "TagLostException", when there is no message.
        return (m != null && !m.isEmpty()) ? m : e.getClass().getSimpleName();
    }

    // ── intents that did NOT come from our own reader mode ──

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        String url = extractUrl(intent);
        if (url != null) {
            JSObject ret = new JSObject();
            ret.put("url", url);
            // Retained until a listener consumes it, so JS that subscribes late still gets the
            // tag.
            notifyListeners("tag", ret, true);
        }
    }

    private String extractUrl(Intent intent) {
        if (intent == null) return null;
        String a = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(a)
            && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(a)
            && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(a)) {
            return null;
        }
        // Intent data wins over NDEF extras; only the first NDEF message is searched.
        if (intent.getData() != null) return intent.getData().toString();
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null && raw.length > 0) {
            for (NdefRecord r : ((NdefMessage) raw[0]).getRecords()) {
                String s = recordToString(r);
                if (s != null) return s;
            }
        }
        return null;
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Only reader mode is dropped; pendingCall is not cleared here, so the call stays open
        // until a tag, cancel or newer request settles it.
        stopReader();
    }

    @Override
    protected synchronized void handleOnResume() {
        super.handleOnResume();
        // Reader mode dropped at pause goes back on for the call still pending.
        PluginCall call = pendingCall;
        if (call != null) {
            pendingCall = null;
            startReader(call, pendingMode, pendingPayload);
        }
    }
}
