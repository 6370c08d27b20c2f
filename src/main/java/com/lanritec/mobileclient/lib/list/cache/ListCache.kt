/*
 * Opens one encrypted SQLCipher database for the list cache in the app's cache directory, on first
 * use and again whenever it has been closed, and builds the DAO and schema helpers on that same
 * connection. `getDatabase` must run before `dao` or `schema` is read, and every reopen replaces
 * both.
 */
package com.lanritec.mobileclient.lib.list.cache

import com.lanritec.mobileclient.lib.getOrCreateEncryptionKey
import com.lanritec.mobileclient.sdk.PegaCoreHolder

import net.sqlcipher.database.SQLiteDatabase

internal class ListCache {

    companion object {
        /**
         * Volatile lets the unlocked first check see a database that another thread has already
         * published.
         */
        @Volatile
        private var database: SQLiteDatabase? = null

        /**
         * Assigned only inside `getDatabase`, so reading these before its first call throws
         * `UninitializedPropertyAccessException`.
         */
        lateinit var dao: ListCacheDao
        lateinit var schema: ListSchema

        fun getDatabase(): SQLiteDatabase {
            // The null/closed check is repeated inside the lock, so only one caller opens the
            // database.
            if (database == null || !database!!.isOpen) {
                synchronized(this) {
                    if (database == null || !database!!.isOpen) {
                        val cacheDir = splitties.init.appCtx.cacheDir
                        val encryptionKey = PegaCoreHolder.pegaCore.publicPreferences.getOrCreateEncryptionKey("PMC-List-LocalCache-Key")
                        val openedDatabase = SQLiteDatabase.openOrCreateDatabase(cacheDir.path + "/list-local-cache.db", encryptionKey, null)

                        dao = ListCacheDao(openedDatabase)
                        schema = ListSchema(openedDatabase)
                        // Stored after `dao` and `schema`, so a thread that passes the unlocked
                        // check already sees both helpers.
                        database = openedDatabase
                    }
                }
            }

            if (database == null) {
                throw AssertionError("Unable to open List database")
            }

            return database!!
        }
    }
}
