/*
 * Both providers share one class, and each method branches on whether the instance is a Journal.
 * register must run before a test resolves either authority. Operation logs are kept under
 * files/operationlog/<type> and journal files under files/journal, with folders made on first use.
 * A new log is named after the count of files already in its folder plus one, padded to eight
 * digits. Sorting by name therefore follows insert order, and FILELIST walks that order backwards.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the other app's two file providers that the device framework writes to, kept as
 * files under this app's files directory. The operation log provider takes a log of each type at
 * content://AUTHORITY/type: insert of "text" or "data" appends a file, FILELIST lists FILENAME and
 * FILESIZE (newest first), ALL deletes them, and /type/FILENAME reads one. The journal provider
 * keeps journal files at content://AUTHORITY/file: writing appends, FILELIST lists FILENAME, and
 * /FILE/file deletes one.
 */
public class FileProvider extends ContentProvider {

    public static final String OPERATION_LOG = "jp.co.dradania.caios.framework.database.operationlogprovider";
    public static final String JOURNAL = "jp.co.dradania.caios.framework.database.journalprovider";

    /** Registers both providers with Robolectric's content resolver. */
    public static void register() {
        Robolectric.buildContentProvider(OperationLog.class).create(OPERATION_LOG);
        Robolectric.buildContentProvider(Journal.class).create(JOURNAL);
    }

    public static class OperationLog extends FileProvider {
    }

    public static class Journal extends FileProvider {
    }

    private boolean journal() {
        return this instanceof Journal;
    }

    private File folder(List<String> path) {
        File folder = new File(getContext().getFilesDir(), journal() ? "journal" : "operationlog/" + path.get(0));
        folder.mkdirs();
        return folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (journal() || path.size() != 1) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        File folder = folder(path);
        byte[] data = values.containsKey("text") ? values.getAsString("text").getBytes() : values.getAsByteArray("data");
        if (data == null) {
            throw new IllegalArgumentException("No text or data");
        }
        File file = new File(folder, String.format("%08d.log", folder.list().length + 1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Uri.withAppendedPath(uri, file.getName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !"FILELIST".equals(path.get(path.size() - 1))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        File[] files = folder(path).listFiles();
        Arrays.sort(files);
        MatrixCursor cursor = new MatrixCursor(new String[]{"FILENAME", "FILESIZE"});
        for (int i = files.length - 1; i >= 0; i--) {
            cursor.addRow(new Object[]{files[i].getName(), Long.toString(files[i].length())});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        if (journal() && path.size() == 2 && "FILE".equals(path.get(0))) {
            return new File(folder(path), path.get(1)).delete() ? 1 : 0;
        }
        if (!journal() && path.size() == 2 && "ALL".equals(path.get(1))) {
            File[] files = folder(path).listFiles();
            for (File file : files) {
                file.delete();
            }
            return files.length;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        File file = new File(folder(path), path.get(path.size() - 1));
        if (mode.contains("w")) {
            // Journal files only grow: every write appends.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("No update");
    }
}
