/*
 * Opens an SQLCipher database file in the app's database directory, keyed from the core's public
 * preferences, and runs the base schema inside one transaction on every open. One provider
 * instance hands out Database wrappers that all share a single open handle, reopening it only when
 * it is missing or closed. createProvider ties the handle to an authentication session: a failure
 * or a failed refresh closes it and makes getDatabase throw DATABASE_CLOSED until onAuthenticated
 * clears the flag. Each wrapper call checks that its handle is still open, so a wrapper obtained
 * before such a close throws DATABASE_CLOSED instead of using the closed handle.
 */
package com.lanritec.mobile.offline.clientstore.storage.database.config

import android.database.Cursor
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.storage.DatabaseException
import com.lanritec.mobile.offline.clientstore.storage.database.Database
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider
import com.lanritec.mobile.offline.clientstore.storage.database.Statement
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore
import com.lanritec.mobileclient.lib.getOrCreateEncryptionKey
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import net.sqlcipher.database.SQLiteStatement
import splitties.init.appCtx
import javax.inject.Inject

/**
 * Opens the client store database through SQLCipher. The key is kept in the client store settings
 * and created on first use; the base tables are created when the database is opened.
 */
class EncryptedDatabaseProvider : DatabaseProvider {
    @Inject lateinit var preferences: SettingsStore
    /**
     * Null until the first getDatabase and again after close; it is replaced only when open()
     * returns, so a failed open leaves it unchanged.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Set only by close and cleared only by onAuthenticated. While it is true, getDatabase throws
     * even though open() itself could succeed.
     */
    private var closedByLogoff = false

    init {
        ClientStoreHolder.component.injectConfig(this)
    }

    /**
     * A logoff or a failed refresh closes the database; it stays closed until the next successful
     * authentication.
     */
    @Synchronized
    fun createProvider(authentication: AuthenticationSession): DatabaseProvider {
        authentication.addListener(object : AuthenticationListener {
            override fun onAuthenticated(session: AuthenticationSession) {
                // Inside the anonymous listener, this would mean the listener, so the provider is
                // locked explicitly to match the @Synchronized methods that read the flag.
                synchronized(this@EncryptedDatabaseProvider) { closedByLogoff = false }
            }

            override fun onFailure(session: AuthenticationSession, error: Throwable?) {
                // close is @Synchronized, so it waits for a getDatabase that is in progress rather
                // than closing the handle during its open.
                close()
            }

            override fun onRefreshFailed(session: AuthenticationSession) {
                close()
            }
        })
        // The same provider is returned, so every session that registers through it shares one
        // handle and one closed flag.
        return this
    }

    @Synchronized
    private fun close() {
        database?.close()
        database = null
        closedByLogoff = true
    }

    @Synchronized
    @Throws(DatabaseException::class)
    override fun getDatabase(): Database {
        if (closedByLogoff) {
            throw DatabaseException("Database closed because the user is logged off.", DatabaseException.DATABASE_CLOSED)
        }
        val opened = database?.takeIf { it.isOpen } ?: open().also { database = it }
        // A new wrapper is made on each call; all of them hold the same SQLiteDatabase, so closing
        // it affects every wrapper handed out before.
        return EncryptedDatabase(opened)
    }

    private fun open(): SQLiteDatabase {
        return try {
            // mkdirs creates the databases directory if it is absent, so openOrCreateDatabase can
            // create the file on the first run.
            val path = appCtx.getDatabasePath(DATABASE_NAME).apply { parentFile?.mkdirs() }.path
            SQLiteDatabase.openOrCreateDatabase(path, encryptionKey(), null).also {
                // The referenced-file rows follow their item rows through the foreign key cascades.
                it.execSQL("PRAGMA foreign_keys = ON")
                createTables(it)
            }
        } catch (e: SQLiteException) {
            // Only SQLiteException is wrapped as DATABASE_ERROR; any other exception from opening
            // or key lookup propagates unchanged.
            Logger.error(TAG, "Unable to open the client store database", e)
            throw DatabaseException("Unable to open the client store database: " + e.message, DatabaseException.DATABASE_ERROR)
        }
    }

    /**
     * Kept under the settings' own key (SettingsStore.databaseEncryptionKey) in the core's store.
     */
    private fun encryptionKey(): String =
        PegaCoreHolder.pegaCore.publicPreferences.getOrCreateEncryptionKey("clientStore_databaseEncryptionKey")

    private fun createTables(db: SQLiteDatabase) {
        // One transaction for all statements: if any execSQL throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the whole schema back.
        db.beginTransaction()
        try {
            SCHEMA.forEach { db.execSQL(it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every call checks that the database has not been closed by a logoff in the meantime.
     */
    private inner class EncryptedDatabase(private val db: SQLiteDatabase) : Database {
        private fun open(): SQLiteDatabase {
            // This check is what turns a call on a handle closed by close() into DATABASE_CLOSED.
            if (!db.isOpen) {
                throw DatabaseException("Database closed because the user is logged off.", DatabaseException.DATABASE_CLOSED)
            }
            return db
        }

        override fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = open().rawQuery(sql, selectionArgs)

        override fun beginTransaction() = open().beginTransaction()

        override fun endTransaction() = open().endTransaction()

        override fun execSql(sql: String) = open().execSQL(sql)

        override fun execSqlWithArgs(sql: String, bindArgs: Array<Any?>) = open().execSQL(sql, bindArgs)

        override fun execUpdate(sql: String) {
            // The compiled statement is closed in finally, so it is released even when
            // executeUpdateDelete throws.
            val statement = open().compileStatement(sql)
            try {
                statement.executeUpdateDelete()
            } finally {
                statement.close()
            }
        }

        /**
         * Unlike execUpdate, the statement is not closed here; it is returned wrapped so callers
         * can bind values and execute it through the Statement interface.
         */
        override fun compileStatement(sql: String): Statement = EncryptedStatement(open().compileStatement(sql))

        override fun setTransactionSuccessful() = open().setTransactionSuccessful()
    }

    private class EncryptedStatement(private val statement: SQLiteStatement) : Statement {
        override fun bindNull(index: Int) = statement.bindNull(index)

        override fun bindDouble(index: Int, value: Double) = statement.bindDouble(index, value)

        override fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)

        override fun bindString(index: Int, value: String) = statement.bindString(index, value)

        override fun executeUpdateDelete(): Int = statement.executeUpdateDelete()

        override fun executeInsert(): Long = statement.executeInsert()
    }

    companion object {
        private const val TAG = "EncryptedDatabaseProvider"
        /**
         * Resolved with appCtx.getDatabasePath, so the file lives in the app's private databases
         * directory.
         */
        private const val DATABASE_NAME = "clientstore.db"

        /**
         * The tables the stores read and write; replicated tables, their views and the search
         * tables are created later from the synchronization response.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS offline_storage (type VARCHAR(100) NOT NULL, handle VARCHAR(200) NOT NULL, softflag INTEGER DEFAULT 0, siip TEXT DEFAULT NULL, content TEXT, PRIMARY KEY (type, handle, softflag))",
            "CREATE INDEX IF NOT EXISTS offline_storage_handle_softflag_index ON offline_storage (type, softflag)",
            "CREATE TABLE IF NOT EXISTS offline_storage_referenced_files (offlineStorageType VARCHAR(100) NOT NULL, offlineStorageHandle VARCHAR(200) NOT NULL, offlineStorageSoftflag INTEGER DEFAULT 0, fileReference VARCHAR(128) NOT NULL, FOREIGN KEY (offlineStorageType, offlineStorageHandle, offlineStorageSoftflag) REFERENCES offline_storage(type, handle, softflag) ON UPDATE CASCADE ON DELETE CASCADE)",
            "CREATE TABLE IF NOT EXISTS queue (id INTEGER PRIMARY KEY AUTOINCREMENT, metadata TEXT, data TEXT, isSilent INTEGER DEFAULT 0, isLax INTEGER DEFAULT 0, isNegligible INTEGER DEFAULT 0, invalid INTEGER DEFAULT 0, forwarded INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS queue_referenced_data (queueId INTEGER NOT NULL, fileReferenceId VARCHAR(128) NOT NULL, FOREIGN KEY (queueId) REFERENCES queue(id) ON DELETE CASCADE)",
            "CREATE TABLE IF NOT EXISTS uploads (fileReferenceId VARCHAR(128) PRIMARY KEY, fileTransferredBytes INTEGER DEFAULT 0, fileTransferStartTime INTEGER, fileTransferEndTime INTEGER, status TEXT, details TEXT)",
            "CREATE TABLE IF NOT EXISTS synchronizationinfo (id INTEGER PRIMARY KEY, installationId TEXT, synchronizationId TEXT, synchronizationTimestamp INTEGER DEFAULT 0, expectedItemNumber INTEGER DEFAULT 0, currentItemNumber INTEGER DEFAULT 0, currentReadBytes INTEGER DEFAULT 0, currentHandle TEXT, currentType TEXT, lastSyncType INTEGER DEFAULT 0, smartStamp INTEGER DEFAULT 0, currentCUDKey TEXT, currentTransmissionFormat TEXT)",
            "CREATE TABLE IF NOT EXISTS schema_info (tablename TEXT NOT NULL, columns TEXT, indices TEXT, softflag INTEGER DEFAULT 0, PRIMARY KEY (tablename, softflag))",
            "CREATE TABLE IF NOT EXISTS custom_tables_metadata (tableName TEXT NOT NULL, ctip TEXT, softflag INTEGER DEFAULT 0, PRIMARY KEY (tableName, softflag))",
            "CREATE TABLE IF NOT EXISTS search_configuration_stage (data TEXT, softflag INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS info (key TEXT PRIMARY KEY, value TEXT)"
        )
    }
}
