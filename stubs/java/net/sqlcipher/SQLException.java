/*
 * Stand-in for net.sqlcipher.SQLException of SQLCipher for Android. SQLCipher's native library
 * cannot load on a desktop JVM, so the net.sqlcipher classes here hand on to android.database.sqlite
 * (see database/SQLiteDatabase). It extends Android's SQLException, which is a RuntimeException.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
