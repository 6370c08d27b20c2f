/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), class
 * net.sqlcipher.database.SQLiteDatabase.
 *
 * Why: SQLCipher's native library (libsqlcipher.so) cannot load on the JVM, so the served jar is
 * unusable under Robolectric. This class keeps SQLCipher's names and hands every call on to
 * android.database.sqlite.SQLiteDatabase, which Robolectric runs for real (native SQLite).
 *
 * NO ENCRYPTION: the passphrase is accepted and NOT applied. Database files are plain SQLite, and
 * a wrong passphrase opens them just the same.
 *
 * Only the members the app calls are here; failures of the framework database come out as
 * net.sqlcipher.database.SQLiteException, as SQLCipher's own would.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public final class SQLiteDatabase {

    /** Set by loadLibs; SQLCipher cannot open a database before its native libraries are loaded. */
    private static volatile boolean libsLoaded;

    private final android.database.sqlite.SQLiteDatabase delegate;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
    }

    /**
     * SQLCipher loads libsqlcipher here. The framework SQLite needs no loading, so this only
     * records that the app did its part; opening a database without it fails as it would with
     * SQLCipher.
     */
    public static synchronized void loadLibs(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("loadLibs needs a Context");
        }
        libsLoaded = true;
    }

    /**
     * Opens the database at path, creating it if missing. The password is not applied (see the
     * top of this file); the factory is handed on to the framework.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        if (!libsLoaded) {
            throw new UnsatisfiedLinkError(
                    "SQLCipher libraries not loaded: call SQLiteDatabase.loadLibs(Context) first");
        }
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SQLiteException("Cannot create the folder of " + path);
        }
        try {
            return new SQLiteDatabase(
                    android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return delegate.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void execSQL(String sql) {
        try {
            delegate.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            delegate.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(delegate.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void beginTransaction() {
        delegate.beginTransaction();
    }

    public void setTransactionSuccessful() {
        delegate.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            delegate.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    public void close() {
        delegate.close();
    }
}
