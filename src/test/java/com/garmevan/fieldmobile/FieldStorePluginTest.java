/*
 * Drives the FieldStore plugin the way the web side does, through MainActivity.callPlugin inside
 * Robolectric, and checks both the resolved data and the files left under the FieldMobile folder
 * of the app's external files directory. Each test builds a fresh activity in start, so every
 * plugin is loaded before the first call. The small helpers encode arguments and read or plant
 * files directly, which lets a test corrupt the database files on disk and then see what readDb
 * recovers. The export test captures the zip through Robolectric's content resolver and inspects
 * the entries and MediaStore values of the insert.
 */
package com.garmevan.fieldmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FieldStorePluginTest {

    private MainActivity app;
    /**
     * Every expected path is built from this folder, independently of what the plugin reports, so
     * a wrong path in the plugin's answers fails the assertions.
     */
    private File root;

    @Before
    public void start() {
        // setupActivity runs create, start and resume, so plugins registered before onCreate are
        // created and loaded by the time call runs.
        app = Robolectric.setupActivity(MainActivity.class);
        root = new File(app.getExternalFilesDir(null), "FieldMobile");
    }

    /** Calls FieldStore as the web side does, with key/value pairs as arguments. */
    private PluginCall call(String method, String... args) {
        JSObject data = new JSObject();
        // Arguments arrive as alternating key and value strings, so an odd count would index past
        // the end; every caller here passes whole pairs.
        for (int i = 0; i < args.length; i += 2) data.put(args[i], args[i + 1]);
        // For the methods used here the call has settled on return; getResult is null when it was
        // rejected.
        return app.callPlugin("FieldStore", method, data);
    }

    private static String b64(String s) {
        // UTF-8 bytes then standard Base64, so b64("photo") decodes back to the five bytes that
        // stats reports as photoBytes.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void infoNamesTheFoldersAndWhetherTheDatabaseExists() throws Exception {
        JSObject info = call("info").getResult();
        assertEquals(new File(root, "foto").getAbsolutePath(), info.getString("photoDir"));
        assertEquals(new File(root, "foto/thumb").getAbsolutePath(), info.getString("thumbDir"));
        assertEquals(new File(root, "baza.json").getAbsolutePath(), info.getString("dbPath"));
        // Before any writeDb the database file does not exist, and hasDb reports that.
        assertFalse(info.getBoolean("hasDb"));

        call("writeDb", "json", "{}");
        assertTrue(call("info").getResult().getBoolean("hasDb"));
    }

    @Test
    public void statsCountWhatWasSavedAndWritten() throws Exception {
        call("savePhoto", "id", "A1", "data", b64("photo"), "thumb", b64("th"));
        call("writeDb", "json", "{\"a\":1}");

        JSObject stats = call("stats").getResult();
        assertEquals(1, stats.getInt("photos"));
        // Five is the length of "photo" and two of "th"; the seven database bytes are the
        // characters of {"a":1}.
        assertEquals(5, stats.getLong("photoBytes"));
        assertEquals(2, stats.getLong("thumbBytes"));
        assertEquals(7, stats.getLong("dbBytes"));
        assertEquals(root.getUsableSpace(), stats.getLong("freeBytes"));
    }

    @Test
    public void writeDbKeepsExactlyOnePreviousVersion() throws Exception {
        call("writeDb", "json", "{\"v\":1}");
        call("writeDb", "json", "{\"v\":2}");
        JSObject written = call("writeDb", "json", "{\"v\":3}").getResult();

        // {"v":3} is seven bytes, the size of the new main file.
        assertEquals(7, written.getInt("bytes"));
        JSObject read = call("readDb").getResult();
        assertEquals("{\"v\":3}", read.getString("json"));
        // An empty recoveredFrom means the main file parsed and was used directly.
        assertEquals("", read.getString("recoveredFrom"));
        // After three writes the backup holds the second version and the first is gone, so exactly
        // one previous version survives.
        assertEquals("{\"v\":2}", read(new File(root, "baza.json.bak")));
        // No .tmp remains after a successful write, and nothing else is created beside the
        // database, its backup and the photo folder.
        assertEquals(Arrays.asList("baza.json", "baza.json.bak", "foto"), sorted(root.list()));
    }

    @Test
    public void readDbRecoversFromTheTempThenThePreviousVersion() throws Exception {
        // With no database files at all, readDb resolves with an empty string instead of
        // rejecting.
        assertEquals("", call("readDb").getResult().getString("json"));

        write(new File(root, "baza.json.bak"), "{\"from\":\"bak\"}");
        write(new File(root, "baza.json"), "{\"cut\":");
        // A truncated main file that does not parse falls back to the backup, reported as "bak".
        assertRead("{\"from\":\"bak\"}", "bak");

        write(new File(root, "baza.json.tmp"), "  {\"from\":\"tmp\"}\n");
        // A temp file is tried before the backup and its surrounding whitespace is trimmed off.
        assertRead("{\"from\":\"tmp\"}", "tmp");

        write(new File(root, "baza.json"), "{\"from\":\"main\"}");
        // A main file that parses wins, even while both tmp and bak still exist.
        assertRead("{\"from\":\"main\"}", "");

        write(new File(root, "baza.json"), "{");
        write(new File(root, "baza.json.tmp"), "");
        write(new File(root, "baza.json.bak"), "[1]");
        // An unparseable main file, an empty tmp and a backup holding an array are all refused, so
        // nothing is returned and no source is named.
        assertRead("", "");
    }

    private void assertRead(String json, String recoveredFrom) throws Exception {
        JSObject read = call("readDb").getResult();
        assertEquals(json, read.getString("json"));
        assertEquals(recoveredFrom, read.getString("recoveredFrom"));
    }

    @Test
    public void savePhotoDecodesBase64AndDataUrlsAndCopiesAMissingThumbnail() throws Exception {
        // The thumbnail given as a data URL has everything up to the comma dropped before
        // decoding; plain Base64 is accepted for the full image.
        JSObject saved = call("savePhoto", "id", "A1", "data", b64("full"), "thumb", "data:image/jpeg;base64," + b64("small")).getResult();
        assertEquals(new File(root, "foto/A1.jpg").getAbsolutePath(), saved.getString("path"));
        assertEquals("full", read(new File(root, "foto/A1.jpg")));
        assertEquals("small", read(new File(root, "foto/thumb/A1.jpg")));

        // Without a thumb argument the full image is also written as the thumbnail.
        call("savePhoto", "id", "B2", "data", "data:image/jpeg;base64," + b64("only"));
        assertEquals("only", read(new File(root, "foto/B2.jpg")));
        assertEquals("only", read(new File(root, "foto/thumb/B2.jpg")));
    }

    @Test
    public void savePhotoRejectsAMissingIdMissingDataAndAnIdOutsideTheFolder() throws Exception {
        assertEquals("Missing photo id.", call("savePhoto", "data", b64("x")).getErrorMessage());
        assertEquals("Missing photo data.", call("savePhoto", "id", "A1").getErrorMessage());
        // An id that would lead out of the photo folder is refused before any file is written.
        assertEquals("Invalid photo id.", call("savePhoto", "id", "../x", "data", b64("x")).getErrorMessage());

        // Rejected calls leave no file behind; only the photo folder and its thumb subfolder
        // exist.
        assertEquals(Arrays.asList("foto"), sorted(root.list()));
        assertEquals(Arrays.asList("thumb"), sorted(new File(root, "foto").list()));
        assertEquals(0, new File(root, "foto/thumb").list().length);
    }

    @Test
    public void deletePhotoRemovesBothFilesAndSaysWhetherAnyExisted() throws Exception {
        call("savePhoto", "id", "A1", "data", b64("full"));

        // Both the photo and its copied thumbnail existed, so deleted is true and both are
        // removed.
        assertTrue(call("deletePhoto", "id", "A1").getResult().getBoolean("deleted"));
        assertFalse(new File(root, "foto/A1.jpg").exists());
        assertFalse(new File(root, "foto/thumb/A1.jpg").exists());
        // An unknown id resolves with deleted false rather than rejecting.
        assertFalse(call("deletePhoto", "id", "never").getResult().getBoolean("deleted"));
    }

    @Test
    public void listPhotosGivesTheIdsOfThePhotoFolderJpegsOnly() throws Exception {
        call("savePhoto", "id", "A1", "data", b64("a"));
        call("savePhoto", "id", "B2", "data", b64("b"));
        // A non-JPEG file in the photo folder and a JPEG only in the thumb folder must both be
        // left out of the list.
        write(new File(root, "foto/notes.txt"), "n");
        write(new File(root, "foto/thumb/C3.jpg"), "c");

        JSONArray ids = call("listPhotos").getResult().getJSONArray("ids");
        assertEquals(2, ids.length());
        // The listing order is not fixed, so the two ids are sorted before comparing.
        assertEquals(Arrays.asList("A1", "B2"), sorted(new String[] {ids.getString(0), ids.getString(1)}));
    }

    @Test
    public void exportZipPacksTheTreeIntoTheDownloadFolderThroughMediaStore() throws Exception {
        call("writeDb", "json", "{\"v\":1}");
        call("writeDb", "json", "{\"v\":2}");
        call("savePhoto", "id", "A1", "data", b64("full"), "thumb", b64("th"));
        // A half-written temp file that the archive must leave out.
        write(new File(root, "baza.json.tmp"), "{\"half");
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        // The content resolver hands this stream out for that download uri, so the bytes the
        // export writes land in download.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
            Uri.parse("content://media/external/downloads/1"), () -> download);

        JSObject export = call("exportZip").getResult();

        String name = export.getString("name");
        // The name carries the date as four, two and two digits, then four more digits after the
        // underscore.
        assertTrue(name, name.matches("FieldMobile-arhiva-\\d{4}-\\d{2}-\\d{2}_\\d{4}\\.zip"));
        assertEquals("Download/FieldMobile/" + name, export.getString("where"));
        // The reported size must equal exactly the bytes written to the download stream.
        assertEquals(download.size(), export.getLong("bytes"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
                // Only the full photo's content is checked; the others are checked by name.
                if (e.getName().equals("foto/A1.jpg")) assertArrayEquals("full".getBytes(), zip.readAllBytes());
            }
        }
        // Entry names are relative to the FieldMobile folder; the backup is included, the temp
        // file is not, and no directory entries appear.
        assertEquals(Arrays.asList("baza.json", "baza.json.bak", "foto/A1.jpg", "foto/thumb/A1.jpg"),
            sorted(entries.toArray(new String[0])));
        // The first insert into the content resolver is the one that created the download entry.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(name, values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/zip", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/FieldMobile", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    }

    /**
     * Sorts the given array in place and returns a list backed by it.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
