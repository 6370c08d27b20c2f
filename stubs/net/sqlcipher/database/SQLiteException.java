/*
 * Stand-in for SQLCipher for Android, class net.sqlcipher.database.SQLiteException.
 *
 * Why: SQLCipher's native library cannot load on the JVM; its stand-in hands calls on to
 * android.database.sqlite (no encryption, see SQLiteDatabase) and reports the framework's failures
 * as this exception, so the app's catch blocks see SQLCipher's type. It extends the framework's
 * SQLiteException, so handlers of either type catch it.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }

    /** Wraps a framework failure; one that already is of this type is returned as it is. */
    static SQLiteException from(android.database.sqlite.SQLiteException e) {
        if (e instanceof SQLiteException) {
            return (SQLiteException) e;
        }
        return new SQLiteException(e.getMessage(), e);
    }
}
