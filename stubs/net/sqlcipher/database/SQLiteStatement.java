/*
 * Stand-in for SQLCipher for Android, class net.sqlcipher.database.SQLiteStatement.
 *
 * Why: SQLCipher's native library cannot load on the JVM. A compiled statement of the stand-in
 * SQLiteDatabase (see there: plain SQLite with FTS5 through the SQLite JDBC driver, no
 * encryption, the passphrase is not applied), with Android's binding and result rules.
 */
package net.sqlcipher.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SQLiteStatement {

    private final SQLiteDatabase database;
    private final PreparedStatement statement;
    private final String sql;

    SQLiteStatement(SQLiteDatabase database, PreparedStatement statement, String sql) {
        this.database = database;
        this.statement = statement;
        this.sql = sql;
    }

    /** Binds a value to the 1-based parameter index; a null value is refused, as on Android. */
    public void bindString(int index, String value) {
        if (value == null) {
            throw new IllegalArgumentException("the bind value at index " + index + " is null");
        }
        bind(index, value);
    }

    public void bindNull(int index) {
        bind(index, null);
    }

    public void bindLong(int index, long value) {
        bind(index, value);
    }

    public void bindDouble(int index, double value) {
        bind(index, value);
    }

    public void clearBindings() {
        try {
            statement.clearParameters();
        } catch (SQLException e) {
            throw database.failure(e, sql);
        }
    }

    /** Returns the row id of the inserted row, or -1 if nothing was inserted. */
    public long executeInsert() {
        database.lock();
        try {
            return statement.executeUpdate() > 0 ? database.lastInsertRowId() : -1;
        } catch (SQLException e) {
            throw database.failure(e, sql);
        } finally {
            database.unlock();
        }
    }

    /** Returns the number of rows changed. */
    public int executeUpdateDelete() {
        database.lock();
        try {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw database.failure(e, sql);
        } finally {
            database.unlock();
        }
    }

    public void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            throw database.failure(e, sql);
        }
    }

    private void bind(int index, Object value) {
        try {
            SQLiteDatabase.bindObject(statement, index, value);
        } catch (SQLException e) {
            throw database.failure(e, sql);
        }
    }
}
