/*
 * Content provider registered in Robolectric under the authority media, so the app's media
 * queries, type lookups and file opens return test images. Items live in a static map in insertion
 * order, keyed by URIs under the external images collection with ids 1, 2, 3 and so on. register
 * must run before add so that each test starts from an empty map. A query on the collection URI
 * returns one row per item, and a query on one item's URI returns only that item.
 */
package com.solmeno.chat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The media store's part in tests: images by content URI, newest first, with name, type and rotation. */
public class MediaProvider extends ContentProvider {
    /**
     * Each value holds name, MIME type, bytes and orientation in that order; the static map is
     * shared by every instance.
     */
    private static final Map<Uri, Object[]> items = new LinkedHashMap<>();

    static void register() {
        items.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static Uri add(String name, String mime, byte[] data, int orientation) {
        // Ids follow the insertion count, so the first add gives .../media/1; register resets the
        // count.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items.size() + 1);
        items.put(uri, new Object[] {name, mime, data, orientation});
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Without a projection, only the id and display name columns exist.
        String[] columns = projection != null ? projection
                : new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        items.forEach((item, values) -> {
            // The collection URI matches every item; any other URI matches only the item stored
            // under it.
            if (!item.equals(uri) && !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return;
            MatrixCursor.RowBuilder row = cursor.newRow();
            // MatrixCursor's RowBuilder ignores column names outside the projection, so columns
            // that were not requested are dropped.
            row.add(MediaStore.Images.Media._ID, ContentUris.parseId(item));
            row.add(MediaStore.Images.Media.DISPLAY_NAME, values[0]);
            row.add(MediaStore.Images.Media.ORIENTATION, values[3]);
        });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // URIs that were never added have no type.
        return items.containsKey(uri) ? (String) items.get(uri)[1] : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // Writes the bytes to a new temp file in the cache on each open, because the
            // descriptor has to come from a real file.
            File file = File.createTempFile("media", null, getContext().getCacheDir());
            Files.write(file.toPath(), (byte[]) items.get(uri)[2]);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            // An unknown URI makes items.get return null, and that failure surfaces here as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Write operations change nothing.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
