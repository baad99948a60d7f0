/*
 * Runs one content-resolver query on the loader's worker thread and hands the cursor to the
 * subclass's processCursorInBackground to build the result. BaseRawLoader caches that result and
 * reloads it when the queried uri changes. A null result, including one lost to an exception,
 * means the cursor is closed here.
 */
package com.renlelia.qixin.model.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * Loader that queries one content uri and turns the cursor into a result on the worker thread.
 * The cursor is closed here unless it is itself the result.
 */
public abstract class BaseCursorLoader<RESULT> extends BaseRawLoader<RESULT> {

    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public BaseCursorLoader(@NonNull Context context, @NonNull Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // The queried uri is also the only observed one, so a change under it, descendants
        // included, forces a reload.
        super(context, new Uri[]{uri});
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    public RESULT loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder);
        RESULT result = null;
        if (cursor != null) {
            // Counting makes the cursor run its query now on the worker thread, rather than on
            // first access from the main thread.
            cursor.getCount();
            try {
                result = processCursorInBackground(cursor);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A result that is the cursor itself stays open for the receiver; any other
                // result, or null after an exception, means nothing here needs the cursor any
                // more.
                if ((result == null || !result.equals(cursor)) && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    @WorkerThread
    protected abstract RESULT processCursorInBackground(Cursor cursor);
}
