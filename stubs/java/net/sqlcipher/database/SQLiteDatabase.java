/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android. SQLCipher's native
 * library cannot load on a desktop JVM, so this class hands every call on to
 * android.database.sqlite.SQLiteDatabase (real SQLite under Robolectric). The file is not
 * encrypted; the key is checked: a database created with a key keeps a salted SHA-256 digest of
 * it in the table _sqlcipher_key, and opening it (or ATTACHing it with KEY) with another key, or a
 * plaintext database with a key, fails with "file is encrypted or is not a database" as SQLCipher
 * does. rawExecSQL also knows SQLCipher's ATTACH ... KEY '...' and SELECT sqlcipher_export('db').
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final String KEY_TABLE = "_sqlcipher_key";
    private static final String WRONG_KEY = "file is encrypted or is not a database";
    private static final Pattern ATTACH_KEY = Pattern.compile(
            "(?is)\\s*(ATTACH\\s+(?:DATABASE\\s+)?(?:'(?:[^']|'')*'|\\S+)\\s+AS\\s+(\\S+?))\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([A-Za-z_][A-Za-z0-9_]*)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile(
            "(?is)^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)(?:IF\\s+NOT\\s+EXISTS\\s+)?");

    final android.database.sqlite.SQLiteDatabase mDb;

    /** Factories are not used: cursors come from android.database.sqlite. */
    public interface CursorFactory {
    }

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native library here; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    /** Opens or creates the file and checks the key; a null or empty key means no key. */
    static SQLiteDatabase openOrCreate(File file, String key) {
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
        SQLiteDatabase wrapper = new SQLiteDatabase(db);
        try {
            wrapper.checkKey("main", key);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return wrapper;
    }

    static SQLiteException wrap(android.database.SQLException e) {
        return e instanceof SQLiteException ? (SQLiteException) e : new SQLiteException(e.getMessage(), e);
    }

    private void checkKey(String schema, String key) {
        String k = key == null ? "" : key;
        if (count(schema, "type = 'table' AND name = '" + KEY_TABLE + "'") > 0) {
            Cursor c = mDb.rawQuery("SELECT salt, digest FROM " + schema + "." + KEY_TABLE, null);
            try {
                if (c.moveToFirst() && digest(c.getString(0), k).equals(c.getString(1))) {
                    return;
                }
            } finally {
                c.close();
            }
            throw new SQLiteException(WRONG_KEY);
        }
        if (k.length() == 0) {
            return;
        }
        if (count(schema, "name NOT IN ('android_metadata', 'sqlite_sequence')") > 0) {
            throw new SQLiteException(WRONG_KEY);
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = hex(salt);
        mDb.execSQL("CREATE TABLE " + schema + "." + KEY_TABLE + " (salt TEXT, digest TEXT)");
        mDb.execSQL("INSERT INTO " + schema + "." + KEY_TABLE + " VALUES (?, ?)", new Object[] { saltHex, digest(saltHex, k) });
    }

    private int count(String schema, String where) {
        Cursor c = mDb.rawQuery("SELECT count(*) FROM " + schema + ".sqlite_master WHERE " + where, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String digest(String salt, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + ":" + key).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    int getVersion() {
        return mDb.getVersion();
    }

    void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDb.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDb.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    /**
     * Runs SQL as it is, rows (if any) read and dropped. ATTACH ... KEY '...' attaches the file
     * and checks or sets its key; SELECT sqlcipher_export('db') copies the schema, the rows and
     * the user version of the main database into the attached database db.
     */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        Matcher attach = ATTACH_KEY.matcher(sql);
        if (export.matches()) {
            export(export.group(1));
        } else if (attach.matches()) {
            execSQL(attach.group(1));
            try {
                checkKey(attach.group(2), attach.group(3).replace("''", "'"));
            } catch (RuntimeException e) {
                execSQL("DETACH DATABASE " + attach.group(2));
                throw e;
            }
        } else {
            int type = DatabaseUtils.getSqlStatementType(sql);
            if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
                rawQuery(sql, null).close();
            } else {
                execSQL(sql);
            }
        }
    }

    private void export(String target) {
        List<String[]> objects = new ArrayList<String[]>();
        Cursor c = rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND substr(name, 1, 7) != 'sqlite_' AND name != '" + KEY_TABLE + "'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END, rowid", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
            }
        } finally {
            c.close();
        }
        beginTransaction();
        try {
            for (String[] o : objects) {
                execSQL(CREATE.matcher(o[2]).replaceFirst("$1" + target + "."));
                if ("table".equals(o[0])) {
                    String name = "\"" + o[1].replace("\"", "\"\"") + "\"";
                    execSQL("INSERT INTO " + target + "." + name + " SELECT * FROM main." + name);
                }
            }
            execSQL("PRAGMA " + target + ".user_version = " + getVersion());
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    /** SQLite's own locking is always on in android.database.sqlite; kept for the callers. */
    public void setLockingEnabled(boolean lockingEnabled) {
    }
}
