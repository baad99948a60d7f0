/*
 * Stand-in for net.sqlcipher.database.SQLiteQueryBuilder of SQLCipher for Android, handed on to
 * android.database.sqlite.SQLiteQueryBuilder over the stand-in SQLiteDatabase.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit) {
        try {
            return mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }
}
