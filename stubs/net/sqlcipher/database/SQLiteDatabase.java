/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), class
 * net.sqlcipher.database.SQLiteDatabase.
 *
 * Why: SQLCipher's native library (libsqlcipher.so) cannot load on the JVM, so the served jar is
 * unusable under Robolectric. The framework's android.database.sqlite (which Robolectric runs)
 * is no substitute: its SQLite is built without FTS5, and the app's caches are FTS5 tables, which
 * SQLCipher's SQLite has. So this class keeps SQLCipher's names and hands every call on to a
 * plain SQLite with FTS5 on the JVM, through the SQLite JDBC driver (org.xerial:sqlite-jdbc).
 * Query results come back as android.database.Cursor (a MatrixCursor holding the rows).
 *
 * NO ENCRYPTION: the passphrase is accepted and NOT applied. Database files are plain SQLite, and
 * a wrong passphrase opens them just the same.
 *
 * As with Android's SQLiteDatabase: a transaction belongs to the thread that began it (other
 * threads wait until it ends), transactions nest and the outermost end commits only if every
 * level was marked successful; failures come out as net.sqlcipher.database.SQLiteException.
 * Only the members the app calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.sqlite.JDBC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public final class SQLiteDatabase {

    /** Set by loadLibs; SQLCipher cannot open a database before its native libraries are loaded. */
    private static volatile boolean libsLoaded;

    private final Connection connection;
    private final String path;

    /** Held for each call, and from beginTransaction to the outermost endTransaction. */
    private final ReentrantLock lock = new ReentrantLock(true);
    private int transactionDepth;
    private boolean transactionFailed;
    private boolean levelSuccessful;

    private SQLiteDatabase(Connection connection, String path) {
        this.connection = connection;
        this.path = path;
    }

    /**
     * SQLCipher loads libsqlcipher here. The JDBC driver loads its own library when a database is
     * opened, so this records that the app did its part; opening a database without it fails as
     * it would with SQLCipher.
     */
    public static synchronized void loadLibs(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("loadLibs needs a Context");
        }
        libsLoaded = true;
    }

    /**
     * Opens the database file at path, creating it if missing. The password is not applied (see
     * the top of this file). Cursor factories are not supported: the app passes none.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        if (!libsLoaded) {
            throw new UnsatisfiedLinkError(
                    "SQLCipher libraries not loaded: call SQLiteDatabase.loadLibs(Context) first");
        }
        if (factory != null) {
            throw new IllegalArgumentException("The SQLCipher stand-in takes no CursorFactory");
        }
        try {
            return new SQLiteDatabase(JDBC.createConnection(JDBC.PREFIX + path, new Properties()),
                    path);
        } catch (SQLException e) {
            throw new SQLiteException("Cannot open database " + path + ": " + e.getMessage(), e);
        }
    }

    /** Runs the query with the arguments bound as strings, as Android does. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    statement.setString(i + 1, selectionArgs[i]);
                }
            }
            if (!statement.execute()) {
                return new MatrixCursor(new String[0]);
            }
            try (ResultSet rows = statement.getResultSet()) {
                // Every row is read into memory before the cursor is returned. Android's cursor
                // instead fills its window of rows as it moves.
                return toCursor(rows);
            }
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            lock.unlock();
        }
    }

    public void execSQL(String sql) {
        lock.lock();
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            lock.unlock();
        }
    }

    /** Binds each argument by its type, as Android's execSQL(String, Object[]) does. */
    public void execSQL(String sql, Object[] bindArgs) {
        lock.lock();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (bindArgs != null) {
                for (int i = 0; i < bindArgs.length; i++) {
                    bindObject(statement, i + 1, bindArgs[i]);
                }
            }
            statement.execute();
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            lock.unlock();
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        lock.lock();
        try {
            return new SQLiteStatement(this, connection.prepareStatement(sql), sql);
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            lock.unlock();
        }
    }

    /** Begins an (exclusive) transaction, or a nested level of the current one. */
    public void beginTransaction() {
        lock.lock();
        boolean begun = false;
        try {
            if (transactionDepth == 0) {
                execSQL("BEGIN EXCLUSIVE;");
                transactionFailed = false;
            }
            transactionDepth++;
            levelSuccessful = false;
            begun = true;
        } finally {
            if (!begun) {
                lock.unlock();
            }
        }
    }

    public void setTransactionSuccessful() {
        if (!lock.isHeldByCurrentThread() || transactionDepth == 0) {
            throw new IllegalStateException("Cannot perform this operation because there is no "
                    + "current transaction.");
        }
        if (levelSuccessful) {
            throw new IllegalStateException("Cannot perform this operation because the transaction "
                    + "has already been marked successful.");
        }
        levelSuccessful = true;
    }

    /** Ends the current level; the outermost one commits if all levels succeeded, else rolls back. */
    public void endTransaction() {
        if (!lock.isHeldByCurrentThread() || transactionDepth == 0) {
            throw new IllegalStateException("Cannot perform this operation because there is no "
                    + "current transaction.");
        }
        try {
            if (!levelSuccessful) {
                transactionFailed = true;
            }
            levelSuccessful = false;
            transactionDepth--;
            if (transactionDepth == 0) {
                execSQL(transactionFailed ? "ROLLBACK;" : "COMMIT;");
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            throw failure(e, null);
        }
    }

    public void close() {
        lock.lock();
        try {
            connection.close();
        } catch (SQLException e) {
            throw failure(e, null);
        } finally {
            lock.unlock();
        }
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    long lastInsertRowId() throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet row = statement.executeQuery("SELECT last_insert_rowid();")) {
            row.next();
            return row.getLong(1);
        }
    }

    SQLiteException failure(SQLException e, String sql) {
        String message = e.getMessage() + (sql != null ? ", while compiling: " + sql : "")
                + " (" + path + ")";
        return new SQLiteException(message, e);
    }

    /** Android's binding of an Object: by its type, anything else as its string. */
    static void bindObject(PreparedStatement statement, int index, Object value)
            throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.NULL);
        } else if (value instanceof Double || value instanceof Float) {
            statement.setDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.setLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            statement.setLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else {
            statement.setString(index, value.toString());
        }
    }

    private static Cursor toCursor(ResultSet rows) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        int columns = meta.getColumnCount();
        String[] names = new String[columns];
        for (int i = 0; i < columns; i++) {
            names[i] = meta.getColumnLabel(i + 1);
        }
        MatrixCursor cursor = new MatrixCursor(names);
        while (rows.next()) {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = rows.getObject(i + 1);
            }
            cursor.addRow(row);
        }
        return cursor;
    }
}
