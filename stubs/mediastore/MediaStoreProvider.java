// Stand-in for the device's media store, which Robolectric lacks: a ContentProvider for the
// authority "media" backed by the files in the public Pictures folder. The app does not declare
// it; the start and the tests register it with Robolectric.setupContentProvider.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    /** Item id n is the file at index n - 1. */
    private final List<File> known = new ArrayList<>();

    private static File folder() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return folder;
    }

    private long idOf(File file) {
        if (!known.contains(file)) {
            known.add(file);
        }
        return known.indexOf(file) + 1;
    }

    private File fileOf(Uri uri) {
        return known.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<>();
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            files.addAll(Arrays.asList(folder().listFiles(File::isFile)));
            // Only a sort order starting with date_added is honored, and selection is ignored,
            // where the device's media store applies both to its database.
            if (sortOrder != null && sortOrder.startsWith(MediaStore.Images.Media.DATE_ADDED)) {
                files.sort(Comparator.comparingLong(File::lastModified));
                if (sortOrder.endsWith("DESC")) {
                    Collections.reverse(files);
                }
            }
        } else {
            files.add(fileOf(uri));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            idOf(file);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(MediaStore.Images.Media.DATA)) {
                    row[i] = file.getAbsolutePath();
                } else if (projection[i].equals(MediaStore.Images.Media.DATE_ADDED)) {
                    // Comes from the file's modification time in seconds, not from when the media
                    // store indexed the file.
                    row[i] = file.lastModified() / 1000;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(folder(), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idOf(file));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Fixed for every uri, where the media store reports each item's own MIME type.
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The device's media store supports updates and deletes; this stub refuses both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
