/*
 * Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android: what the
 * stand-in database classes throw for SQLite errors, including a wrong key.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
