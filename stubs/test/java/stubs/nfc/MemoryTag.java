package stubs.nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for an NFC tag, a device (see README): an in-memory tag behind android.nfc.INfcTag,
 * handed to Tag's constructor so that Android's own Ndef and NdefFormatable code runs against it.
 * It keeps its NDEF message and capacity, whether it is read-only, still unformatted, or gone.
 */
public class MemoryTag implements INfcTag {

    private static final int SUCCESS = 0;
    private static final int ERROR_IO = -1;
    private static final int READ_ONLY = 1;
    private static final int READ_WRITE = 2;

    public NdefMessage message;
    public boolean readOnly;
    /** Unformatted tags report NdefFormatable only, and NDEF once formatted. */
    public boolean formatted = true;
    /** A gone tag is no longer present and answers every operation with an I/O error. */
    public boolean gone;
    private final int capacity;

    public MemoryTag(NdefMessage message, int capacity) {
        this.message = message;
        this.capacity = capacity;
    }

    /** The tag as the NFC service reports it on discovery: NfcA plus Ndef or NdefFormatable. */
    public Tag discover() {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", capacity);
        ndef.putInt("ndefcardstate", readOnly ? READ_ONLY : READ_WRITE);
        ndef.putInt("ndeftype", 2);
        int[] techs = {TagTechnology.NFC_A, formatted ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE};
        Bundle[] extras = {new Bundle(), formatted ? ndef : new Bundle()};
        return new Tag(new byte[] {4, 1, 2, 3}, techs, extras, 1, 1L, this);
    }

    @Override public int connect(int handle, int technology) { return gone ? ERROR_IO : SUCCESS; }
    @Override public int reconnect(int handle) { return connect(handle, 0); }
    @Override public int[] getTechList(int handle) { return null; }
    @Override public boolean isNdef(int handle) { return formatted && !gone; }
    @Override public boolean isPresent(int handle) { return !gone; }
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
    @Override public NdefMessage ndefRead(int handle) { return gone ? null : message; }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        if (gone || readOnly || !formatted || msg.toByteArray().length > capacity) return ERROR_IO;
        message = msg;
        return SUCCESS;
    }

    @Override public int ndefMakeReadOnly(int handle) { return ERROR_IO; }
    @Override public boolean ndefIsWritable(int handle) { return !readOnly; }

    @Override
    public int formatNdef(int handle, byte[] key) {
        if (gone) return ERROR_IO;
        formatted = true;
        return SUCCESS;
    }

    @Override public Tag rediscover(int handle) { return null; }
    @Override public int setTimeout(int technology, int timeout) { return SUCCESS; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 0; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}
