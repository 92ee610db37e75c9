package com.norlavan.chinesemusicinstrumental;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in (tests only): the device's media store as an app targeting API 28 sees it, with rows
 * that name their file (_data). Robolectric's own fake refuses _data, as the store of newer targets does.
 */
public final class MediaStoreHost extends ContentProvider {
    /**
     * A row's id is its position plus one; deleted rows stay as null so later ids do not shift.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    /** Puts a new store in place of the device's for the running test. */
    public static MediaStoreHost install() {
        MediaStoreHost store = new MediaStoreHost();
        // Replaces the media store provider for MediaStore.AUTHORITY until the test ends.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The id is the new size: the first row gets 1, the second 2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** Only the form the app uses: "_data=?". */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            ContentValues row = rows.get(i);
            if (row != null && selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                // Nulled instead of removed, so the ids of later rows still point at them.
                rows.set(i, null);
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Always read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The row a content://media/.../<id> uri names, null when there is none. */
    public synchronized ContentValues row(Uri uri) {
        // An id below 1 or past the last row gives null.
        int id = (int) ContentUris.parseId(uri);
        return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
