/*
 * Stand-in for SQLCipher for Android, class net.sqlcipher.database.SQLiteStatement.
 *
 * Why: SQLCipher's native library cannot load on the JVM. A compiled statement of the stand-in
 * SQLiteDatabase (see there: no encryption, the passphrase is not applied); every call is handed
 * on to android.database.sqlite.SQLiteStatement, which Robolectric runs for real.
 */
package net.sqlcipher.database;

public final class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement delegate;

    SQLiteStatement(android.database.sqlite.SQLiteStatement delegate) {
        this.delegate = delegate;
    }

    /** Binds a value to the 1-based parameter index. */
    public void bindString(int index, String value) {
        delegate.bindString(index, value);
    }

    public void bindNull(int index) {
        delegate.bindNull(index);
    }

    public void bindLong(int index, long value) {
        delegate.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        delegate.bindDouble(index, value);
    }

    public void clearBindings() {
        delegate.clearBindings();
    }

    /** Returns the row id of the inserted row, or -1 if nothing was inserted. */
    public long executeInsert() {
        try {
            return delegate.executeInsert();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    /** Returns the number of rows changed. */
    public int executeUpdateDelete() {
        try {
            return delegate.executeUpdateDelete();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void close() {
        delegate.close();
    }
}
