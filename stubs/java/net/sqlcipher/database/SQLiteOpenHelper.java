/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android: opens the named
 * database under the context's database directory with a key (checked by the stand-in
 * SQLiteDatabase), then creates or upgrades it to the helper's version in one transaction.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context mContext;
    private final String mName;
    private final int mNewVersion;
    private SQLiteDatabase mDatabase;
    private boolean mIsInitializing;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    /**
     * Returns the open database, or opens it with password. A wrong password throws
     * SQLiteException; once open, the database is returned whatever password is passed.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        mIsInitializing = true;
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            File file = mContext.getDatabasePath(mName);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            db = SQLiteDatabase.openOrCreate(file, password);
            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // SQLCipher's helper calls an onOpen hook after create or upgrade; this stub has no
            // such hook and returns the database once its version matches.
            success = true;
            return db;
        } finally {
            mIsInitializing = false;
            if (success) {
                mDatabase = db;
            } else if (db != null) {
                db.close();
            }
        }
    }

    /** The same database as getWritableDatabase: nothing here needs a read-only fallback. */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
