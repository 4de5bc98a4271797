/*
 * Bridges the web layer to files under one app-storage root: each plugin method answers a single
 * call by resolving a JSObject or rejecting with the text from msg. Every path helper goes through
 * root(), which creates the folder tree on demand, so no setup call has to come first. readDb and
 * writeDb share the baza.json, .tmp and .bak trio: writeDb leaves a complete temp file before
 * touching the live one, and readDb falls back through the same names in the order a failed write
 * would leave them. savePhoto, deletePhoto and listPhotos work on foto/ and foto/thumb/, passing
 * every id through inside(). exportZip walks the same tree through zipTree.
 */
package com.garmevan.fieldmobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * FieldStore — the file-system side of FieldMobile.
 * <p>
 * The database and the photo archive live under one root folder:
 * <p>
 *     <app storage>/FieldMobile/
 *         baza.json                         one JSON document
 *         foto/ID.jpg                       full-size photo per record
 *         foto/thumb/ID.jpg                 thumbnail per record
 * <p>
 * writeDb writes tmp-then-rename and keeps exactly one previous version at baza.json.bak.
 * exportZip packs the whole tree into a ZIP in the Download folder.
 * <p>
 * Every call either resolves with its result or rejects with a plain message.
 */
@CapacitorPlugin(name = "FieldStore")
public class FieldStorePlugin extends Plugin {

    private static final String FOLDER = "FieldMobile";
    private static final String DB = "baza.json";

    /** The working folder: external app storage, falling back to internal app storage. */
    private File root() throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is used instead and the caller still gets a usable path.
        File base = getContext().getExternalFilesDir(null);
        if (base == null) base = getContext().getFilesDir();
        File r = new File(base, FOLDER);
        // Only the root folder's creation is checked. A failure to create foto/thumb on the next
        // lines is ignored here and shows up later as a write error.
        if (!r.exists() && !r.mkdirs()) throw new IOException("Cannot create folder: " + r);
        File fo = new File(r, "foto");
        File th = new File(fo, "thumb");
        if (!th.exists()) th.mkdirs();
        return r;
    }
    /**
     * Each call goes through root(), so asking for photoDir or thumbDir alone also creates the
     * whole tree.
     */
    private File photoDir() throws IOException { return new File(root(), "foto"); }
    private File thumbDir() throws IOException { return new File(photoDir(), "thumb"); }

    // ---- location + size -----------------------------------------------------------------
    @PluginMethod
    public void info(PluginCall call) {
        try {
            File r = root();
            JSObject o = new JSObject();
            o.put("root", r.getAbsolutePath());
            o.put("photoDir", photoDir().getAbsolutePath());
            o.put("thumbDir", thumbDir().getAbsolutePath());
            o.put("dbPath", new File(r, DB).getAbsolutePath());
            o.put("hasDb", new File(r, DB).exists());
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    @PluginMethod
    public void stats(PluginCall call) {
        try {
            File r = root();
            long fotoBytes = 0, thumbBytes = 0;
            int fotoN = 0;
            File[] fs = photoDir().listFiles();
            // Only plain files are counted, so the thumb subfolder inside foto/ adds neither to
            // photos nor to photoBytes.
            if (fs != null) for (File f : fs) if (f.isFile()) { fotoN++; fotoBytes += f.length(); }
            File[] ts = thumbDir().listFiles();
            if (ts != null) for (File f : ts) if (f.isFile()) thumbBytes += f.length();
            File db = new File(r, DB);
            JSObject o = new JSObject();
            o.put("root", r.getAbsolutePath());
            o.put("photos", fotoN);
            o.put("photoBytes", fotoBytes);
            o.put("thumbBytes", thumbBytes);
            o.put("dbBytes", db.exists() ? db.length() : 0);
            // Usable space is measured on the volume holding the root folder, which may be
            // external or internal storage.
            o.put("freeBytes", r.getUsableSpace());
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    // ---- relation database (JSON) --------------------------------------------------------
    @PluginMethod
    public void readDb(PluginCall call) {
        try {
            File r = root();
            String text = dbCandidate(new File(r, DB));
            String recoveredFrom = "";
            // The temp file is tried before the backup because writeDb deletes baza.json before
            // renaming the temp file. If the process stops between those steps, the .tmp file
            // holds the newest complete document.
            if (text == null) {
                String t = dbCandidate(new File(r, DB + ".tmp"));
                if (t != null) { text = t; recoveredFrom = "tmp"; }
            }
            if (text == null) {
                String b = dbCandidate(new File(r, DB + ".bak"));
                if (b != null) { text = b; recoveredFrom = "bak"; }
            }
            JSObject o = new JSObject();
            // When no candidate qualifies, json is the empty string and recoveredFrom stays empty.
            // The caller sees the same result for a missing database as for an unreadable one.
            o.put("json", text != null ? text : "");
            o.put("recoveredFrom", recoveredFrom);
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    private static String dbCandidate(File f) {
        try {
            // Files shorter than two bytes cannot hold even "{}", so they are skipped without
            // being read. Any read or decoding error also yields null, which lets readDb move on
            // to the next candidate.
            if (!f.exists() || f.length() < 2) return null;
            String s = new String(readAll(f), StandardCharsets.UTF_8);
            // Only accept something that looks like a complete JSON object, so a half-written
            // file is never mistaken for the database.
            s = s.trim();
            if (s.startsWith("{") && s.endsWith("}")) return s;
            return null;
        } catch (Exception e) { return null; }
    }

    @PluginMethod
    public void writeDb(PluginCall call) {
        String json = call.getString("json", "");
        // The null check covers an explicit null sent by the web side, which the default value
        // does not replace.
        if (json == null) json = "";
        try {
            File r = root();
            File db = new File(r, DB);
            File tmp = new File(r, DB + ".tmp");
            File bak = new File(r, DB + ".bak");
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // 1) write the full document to a temp file and force it to storage
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(bytes);
                fos.flush();
                // The sync forces the bytes to the storage device before the old database is
                // removed, so the .tmp file read back by readDb is complete.
                fos.getFD().sync();
            } finally { fos.close(); }
            // 2) keep exactly ONE previous version
            if (db.exists()) {
                // An old backup is removed first, with a second delete attempt if the first one
                // fails. copy truncates the target anyway, so the result is always a copy of the
                // current database.
                if (bak.exists() && !bak.delete()) bak.delete();
                copy(db, bak);
                // baza.json is deleted before the rename because File.renameTo is not guaranteed
                // to replace an existing target.
                if (!db.delete()) throw new IOException("Cannot replace the database file.");
            }
            // 3) promote the temp file; if rename is refused, copy and drop the temp
            if (!tmp.renameTo(db)) {
                copy(tmp, db);
                tmp.delete();
            }
            JSObject o = new JSObject();
            // The count is the UTF-8 length, not the character count. For example, "{}" reports 2,
            // and a string with one two-byte character among ten ASCII ones reports 12.
            o.put("bytes", bytes.length);
            o.put("path", db.getAbsolutePath());
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    // ---- photo archive -------------------------------------------------------------------
    /** Base64 in, two JPEG files on disk; without a thumbnail the full photo is copied as one. */
    @PluginMethod
    public void savePhoto(PluginCall call) {
        String id = call.getString("id", "");
        String dataB64 = call.getString("data", "");
        String thumbB64 = call.getString("thumb", "");
        if (id == null || id.isEmpty()) { call.reject("Missing photo id."); return; }
        if (dataB64 == null || dataB64.isEmpty()) { call.reject("Missing photo data."); return; }
        try {
            // inside() rejects ids that escape the folder. For example, id "../baza" resolves to
            // root/baza.jpg, outside foto/, and the call rejects with "Invalid photo id." before
            // anything is written.
            File full = inside(photoDir(), id + ".jpg");
            // strip() first removes any data-URL header. Base64.DEFAULT then decodes the
            // remainder, and invalid Base64 throws, which rejects the call.
            byte[] fb = Base64.decode(strip(dataB64), Base64.DEFAULT);
            writeBytes(full, fb);

            File th = inside(thumbDir(), id + ".jpg");
            if (thumbB64 != null && !thumbB64.isEmpty()) {
                writeBytes(th, Base64.decode(strip(thumbB64), Base64.DEFAULT));
            } else {
                // With no thumbnail supplied, the thumbnail is a byte-for-byte copy of the full
                // photo, so both files always exist after a successful save.
                copy(full, th);
            }
            JSObject o = new JSObject();
            o.put("id", id);
            o.put("path", full.getAbsolutePath());
            o.put("thumbPath", th.getAbsolutePath());
            // The reported size is the full photo on disk and does not include the thumbnail.
            o.put("bytes", full.length());
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    @PluginMethod
    public void deletePhoto(PluginCall call) {
        String id = call.getString("id", "");
        try {
            boolean photoDeleted = inside(photoDir(), id + ".jpg").delete();
            boolean thumbDeleted = inside(thumbDir(), id + ".jpg").delete();
            // deleted is true if either file existed and was removed, so a record with only an
            // orphaned thumbnail still reports success.
            JSObject o = new JSObject(); o.put("deleted", photoDeleted || thumbDeleted);
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    /** What is actually in the archive right now. */
    @PluginMethod
    public void listPhotos(PluginCall call) {
        try {
            List<String> ids = new ArrayList<>();
            File[] fs = photoDir().listFiles();
            if (fs != null) for (File f : fs) {
                if (f.isFile() && f.getName().endsWith(".jpg")) {
                    // The last four characters, ".jpg", are removed, so "A12.jpg" lists as "A12".
                    // Only foto/ is scanned, so an id that has only a thumbnail is not listed.
                    ids.add(f.getName().substring(0, f.getName().length() - 4));
                }
            }
            JSObject o = new JSObject();
            o.put("ids", new JSONArray(ids));
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    // ---- export a ZIP into the Download folder -------------------------------------------
    @PluginMethod
    public void exportZip(PluginCall call) {
        try {
            File r = root();
            // The timestamp has minute resolution and uses Locale.US so the digits stay ASCII on
            // every device locale.
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
            String name = "FieldMobile-arhiva-" + stamp + ".zip";

            // Build the archive in the app cache first, then place it into a visible folder.
            File tmpZip = new File(getContext().getCacheDir(), name);
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpZip));
            try {
                // An empty prefix makes entry names relative to the root, for example "baza.json",
                // "foto/ID.jpg" and "foto/thumb/ID.jpg".
                zipTree(zos, r, "");
            } finally { zos.close(); }

            String where;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: deliver into the public Download folder through MediaStore
                ContentResolver cr = getContext().getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
                // The relative path places the file in a FieldMobile subfolder of Download,
                // matching the path used on older releases.
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
                Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new IOException("The system refused a slot in the Download folder.");
                OutputStream os = cr.openOutputStream(uri);
                if (os == null) throw new IOException("Cannot write to the Download folder.");
                // pump closes the FileInputStream on tmpZip itself, and the finally block closes
                // the MediaStore stream.
                try { pump(new FileInputStream(tmpZip), os); } finally { os.close(); }
                where = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/" + name;
            } else {
                // Below Android Q the public Download directory is written as a plain file path.
                File dl = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
                if (!dl.exists() && !dl.mkdirs()) throw new IOException("Cannot create Download/" + FOLDER);
                File out = new File(dl, name);
                copy(tmpZip, out);
                where = out.getAbsolutePath();
            }
            // The size is read before the cached ZIP is deleted, because length() returns 0 once
            // the file is gone.
            long size = tmpZip.length();
            tmpZip.delete();

            JSObject o = new JSObject();
            o.put("name", name);
            o.put("where", where);
            o.put("bytes", size);
            call.resolve(o);
        } catch (Exception e) { call.reject(msg(e)); }
    }

    private void zipTree(ZipOutputStream zos, File dir, String prefix) throws IOException {
        // listFiles returns null for an unreadable directory, which is treated as empty.
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            String entry = prefix.isEmpty() ? f.getName() : prefix + "/" + f.getName();
            if (f.isDirectory()) {
                // Directories get no entry of their own. They appear only as path segments of the
                // files inside them, so an empty folder is absent from the ZIP.
                zipTree(zos, f, entry);
            } else {
                // This excludes baza.json.tmp but keeps baza.json.bak, so the archive also carries
                // the previous database version.
                if (f.getName().endsWith(".tmp")) continue; // never ship a half-written file
                zos.putNextEntry(new ZipEntry(entry));
                pump(new FileInputStream(f), zos);
                zos.closeEntry();
            }
        }
    }

    // ---- small I/O helpers ---------------------------------------------------------------
    private static void pump(InputStream in, OutputStream out) throws IOException {
        // The copy uses a 64 KiB buffer, so memory use stays fixed whatever the file size.
        byte[] buf = new byte[64 * 1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally { try { in.close(); } catch (Exception ignore) {} }
    }

    private static byte[] readAll(File f) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        pump(new FileInputStream(f), bo);
        return bo.toByteArray();
    }

    /** A file named inside dir; names that resolve to a place outside dir are refused. */
    private static File inside(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // The trailing separator stops a sibling folder whose name starts with the same text from
        // passing. For example, /x/foto/ does not prefix /x/fotos/a.jpg.
        String base = dir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) throw new IOException("Invalid photo id.");
        return f;
    }

    private static void writeBytes(File f, byte[] b) throws IOException {
        // FileOutputStream truncates an existing file, so re-saving the same id replaces the
        // photo.
        FileOutputStream fos = new FileOutputStream(f);
        try { fos.write(b); fos.flush(); } finally { fos.close(); }
    }

    private static void copy(File src, File dst) throws IOException {
        // The destination is truncated first, and a failed read leaves it partly written.
        FileOutputStream fos = new FileOutputStream(dst);
        try { pump(new FileInputStream(src), fos); } finally { fos.close(); }
    }

    /** Accepts both a bare Base64 string and a data: URL. */
    private static String strip(String s) {
        int comma = s.indexOf(",");
        // "data:image/jpeg;base64,AAAA" becomes "AAAA". A string that does not start with "data:"
        // is returned unchanged, even if it contains a comma.
        if (s.startsWith("data:") && comma > 0) return s.substring(comma + 1);
        return s;
    }

    private static String msg(Exception e) {
        String m = e.getMessage();
        // Exceptions without a message fall back to the class name. For example, a bare
        // NullPointerException rejects with "NullPointerException".
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }
}
