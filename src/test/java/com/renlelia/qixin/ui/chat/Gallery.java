/*
 * Serves a media listing to whatever queries this provider in a test: add replaces the shared
 * picture list, and query turns each listed file into one row whose columns follow the requested
 * projection. Writes are accepted but change nothing.
 */
package com.renlelia.qixin.ui.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's media store as a picture picker reads it: the pictures a test put on the device. */
public class Gallery extends ContentProvider {
    /**
     * Static, so a picture a test adds is seen by the provider instance the system creates.
     */
    private static final List<File> PICTURES = new ArrayList<File>();

    public static void add(File picture) {
        // Clearing first means only the most recently added picture is ever listed.
        PICTURES.clear();
        PICTURES.add(picture);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < PICTURES.size(); i++) {
            Object[] row = new Object[projection.length];
            for (int j = 0; j < projection.length; j++) {
                // A "_data" column gets the file path, "_id" the 1-based position, and any other
                // column the file's modification time in seconds; for example 5000 ms becomes 5.
                row[j] = projection[j].equals("_data") ? PICTURES.get(i).getPath()
                        : projection[j].equals("_id") ? (Object) (i + 1) : PICTURES.get(i).lastModified() / 1000;
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports the same wildcard image type.
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
