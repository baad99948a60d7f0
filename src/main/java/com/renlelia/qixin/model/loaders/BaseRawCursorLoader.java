package com.renlelia.qixin.model.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.threadsupport.utils.Preconditions;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loader that runs one raw SQL query on the readable user database and hands the cursor to the
 * subclass.
 */
public abstract class BaseRawCursorLoader<RESULT> extends BaseRawLoader<RESULT> {

    @NonNull
    private String mQuerySql;
    @Nullable
    private String[] mSelectionArgs;

    /* Runs on a worker thread */
    @Override
    public RESULT loadInBackground() {
        SQLiteDatabase sqLiteDatabase = UserDataProvider.getHelperInstance(getContext()).getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(mQuerySql, mSelectionArgs);
        // Stays null when the cursor is null or processing throws, so the loader then delivers
        // null.
        RESULT result = null;
        if (cursor != null) {
            // Ensure the cursor window is filled
            cursor.getCount();
            try {
                result = processCursorInBackground(cursor);
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                // Keep the cursor open only when it is itself the result
                if((result == null || !result.equals(cursor)) && !cursor.isClosed()){
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Creates a loader for the given raw query and its selection arguments.
     *
     * @param context
     * @param queryUri
     * @param querySql reference {@link SQLiteDatabase#rawQuery(String, String[])}
     * @param selectionArgs may be <code>null</code>
     */
    public BaseRawCursorLoader(@NonNull Context context, @NonNull Uri[] queryUri, @NonNull String querySql, @Nullable String[] selectionArgs) {
        super(context, queryUri);
        // The SQL is checked once here, at construction. selectionArgs may be null and can be
        // replaced later through setSelectionArgs.
        Preconditions.checkNotNull(querySql);
        Preconditions.checkNotEmpty(querySql);
        mQuerySql = querySql;
        mSelectionArgs = selectionArgs;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    /**
     * Takes effect on the next load. The query text itself cannot change after construction.
     */
    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }

    /**
     * Called on a worker thread to run the background work
     * Invoked by the containing task for subclasses of this class
     *
     * NOTE You can override this method to provide your own Cursors, but YOU MUST NOT CLOSE THE CURSOR YOURSELF.
     * The cursor will be closed internally by #BaseRawCursorLoader
     *
     * @param cursor
     */
    @WorkerThread
    protected abstract RESULT processCursorInBackground(Cursor cursor);

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mQuerySql=");
        writer.println(mQuerySql);
        writer.print(prefix);
        writer.print("mSelectionArgs=");
        writer.println(Arrays.toString(mSelectionArgs));
    }

}
