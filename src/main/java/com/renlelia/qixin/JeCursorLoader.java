/*
 * Cursor loader whose subclasses supply the query in loadCursor, while the base forces the cursor
 * to fill on the loader's background thread.
 */
package com.renlelia.qixin;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

public abstract class JeCursorLoader extends CursorLoader {
    private static final String TAG = JeCursorLoader.class.getSimpleName();

    public JeCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor localCursor = loadCursor();
        if (localCursor != null) {
            // Force the cursor window to fill on the background thread
            localCursor.getCount();
        }

        // Returns null when loadCursor does, leaving the null case to the loader's callbacks.
        return localCursor;
    }

}
