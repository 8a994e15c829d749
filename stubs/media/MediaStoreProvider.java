/*
 * Stand-in for the system MediaStore provider (authority "media"), which a Robolectric host lacks:
 * rows of the given columns kept in memory, each with its own data file for openFile. Queries
 * take a "<column> = ?" selection and a "<column> DESC" or ascending sort. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        // date_added is milliseconds here, rounded down to the second plus the row id; the system
        // MediaStore keeps this column in seconds.
        row.put("date_added", System.currentTimeMillis() / 1000L * 1000L + id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = matching(uri, selection, selectionArgs);
        if (sortOrder != null) {
            String[] parts = sortOrder.trim().split("\\s+");
            // Values are compared as strings, so 10 sorts before 9, unlike SQL ORDER BY on an
            // integer column of the system provider.
            Comparator<ContentValues> order = Comparator.comparing(row -> String.valueOf(row.get(parts[0])));
            found.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = matching(uri, selection, selectionArgs);
        for (ContentValues row : found) row.putAll(values);
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = matching(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            rows.remove(row.getAsLong("_id"));
            dataFile(row.getAsLong("_id")).delete();
        }
        return found.size();
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found = matching(uri, null, null);
        if (found.size() != 1 || rowId(uri) < 0) throw new FileNotFoundException(uri.toString());
        File file = dataFile(found.get(0).getAsLong("_id"));
        try {
            if (!file.exists() && mode.contains("w")) file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> found = matching(uri, null, null);
        return found.size() == 1 ? found.get(0).getAsString("mime_type") : null;
    }

    private List<ContentValues> matching(Uri uri, String selection, String[] selectionArgs) {
        long id = rowId(uri);
        // Only the column before the first = and selectionArgs[0] are read; AND, LIKE and other
        // SQL in a selection are not handled.
        String column = selection == null ? null : selection.split("=")[0].trim();
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            if (id >= 0 && row.getAsLong("_id") != id) continue;
            if (column != null && !selectionArgs[0].equals(row.getAsString(column))) continue;
            found.add(row);
        }
        return found;
    }

    private static long rowId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            return -1; // a table URI, not a row
        }
    }

    private File dataFile(long id) {
        File dir = new File(getContext().getFilesDir(), "media-store");
        dir.mkdirs();
        return new File(dir, id + ".bin");
    }
}
