/*
 * Stand-in for SQLCipher for Android, class net.sqlcipher.database.SQLiteException.
 *
 * Why: SQLCipher's native library cannot load on the JVM; its stand-in (see SQLiteDatabase: plain
 * SQLite through the SQLite JDBC driver, no encryption) reports the database's failures as this
 * exception, so the app's catch blocks see SQLCipher's type. It extends the framework's
 * SQLiteException, so handlers of either type catch it.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    private static final long serialVersionUID = 1L;

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
