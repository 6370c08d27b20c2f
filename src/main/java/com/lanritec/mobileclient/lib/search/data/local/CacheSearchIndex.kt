/*
 * Keeps an encrypted on-device full-text index of search results fetched from the server, and
 * answers lookups against it. open launches a coroutine that reuses or opens the SQLCipher
 * database held in the companion; update then fetches the cache list on the IO dispatcher, and
 * reindex rebuilds the fts5 table inside one transaction. The companion's database handle and
 * indexingFinished flag are shared by every instance. isAvailable stays false until a rebuild has
 * marked its transaction successful, and rawQuery returns null until open has set the handle or
 * after close clears it.
 */
package com.lanritec.mobileclient.lib.search.data.local

import android.database.Cursor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.lanritec.mobileclient.lib.bindStringArgs
import com.lanritec.mobileclient.lib.getOrCreateEncryptionKey
import com.lanritec.mobileclient.lib.search.data.remote.RemoteResult
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import net.sqlcipher.database.SQLiteStatement
import splitties.init.appCtx
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class CacheSearchIndex : LocalSearchIndex() {

    /**
     * These names must match the search_index table and its id and user_info columns that reindex
     * creates.
     */
    override val keyColumn: String get() = idColumn

    override val tableName: String get() = Companion.tableName

    override val valueColumn: String get() = userInfoColumn

    /**
     * This is false while a rebuild is running and after a failed one, because reindex clears the
     * flag first and sets it only after every insert succeeds.
     */
    override val isAvailable: Boolean get() {
        if (!indexingFinished) {
            Logger.debug("CacheSearchIndex", "Indexing not finished yet")
            return false
        }
        return database != null
    }

    /**
     * Each lookup opens its own connection rather than using the shared handle, and closes it
     * after reading. If opening fails, the block never runs and null is returned.
     */
    override suspend fun queryRow(query: String, args: Array<String>): Any? {
        var data: Any? = null
        withOpenedDatabase { db ->
            data = queryUserInfo(db, query, args)
            db.close()
        }
        return data
    }

    override fun rawQuery(sql: String, args: Array<String>): Cursor? =
        database?.rawQuery(sql, args)

    companion object {

        // Used as the read, connect and write timeout, in seconds, for the cache fetch client.
        private const val readTimeout = 30L

        // Parses stored user_info JSON into generic Moshi values such as maps, lists, strings and
        // numbers.
        private val resultAdapter: JsonAdapter<Any> = Moshi.Builder().build().adapter(
            Any::class.java
        )

        private var database: SQLiteDatabase? = null

        private var indexingFinished: Boolean = false

        // If the handle is already open, only the refresh runs. Otherwise a new connection is
        // opened first. If opening fails, database becomes null, so the later reindex does
        // nothing.
        fun open(scope: CoroutineScope) {
            scope.launch {
                database?.let {
                    if (it.isOpen) {
                        update(scope)
                        return@launch
                    }
                }
                database = withOpenedDatabase()
                update(scope)
            }
        }

        fun close() {
            database?.close()
            database = null
        }

        //fetches data from server and reindexes the local cache with it
        private fun update(scope: CoroutineScope) {
            // checkNotNull throws inside the coroutine launched by open, so the error goes to that
            // scope and not to open's caller.
            val baseUrl = checkNotNull(PegaCoreHolder.pegaCore.getServerUrl())
            val urlBuilder = baseUrl.newBuilder().addPathSegments("mobile/v1/search/cache")
            // The channelId parameter is added only when it is non-empty.
            if (PegaCoreHolder.pegaCore.channelId.isNotEmpty()) {
                urlBuilder.addQueryParameter("channelId", PegaCoreHolder.pegaCore.channelId)
            }
            val request = Request.Builder().url(urlBuilder.build()).get().build()
            val client = PegaCoreHolder.pegaCore.authClient.newBuilder().readTimeout(
                readTimeout,
                TimeUnit.SECONDS
            ).connectTimeout(
                readTimeout,
                TimeUnit.SECONDS
            ).writeTimeout(
                readTimeout,
                TimeUnit.SECONDS
            ).build()
            scope.launch(Dispatchers.IO) {
                try {
                    Logger.debug("CacheSearchIndex", "Start fetching data for local cache...")
                    val response = client.newCall(request).execute()
                    val code = response.code
                    val body = response.body?.string()
                    if (response.isSuccessful) {
                        Logger.debug(
                            "CacheSearchIndex",
                            "Data for LocalCache fetched successfully, parsing the response..."
                        )
                        // A missing body is parsed as an empty array. That still rebuilds the
                        // index, leaving it with zero rows. A null parse result stops without
                        // touching the table.
                        val result = RemoteResult.jsonAdapter.fromJson(body ?: "[]") ?: return@launch
                        Logger.debug("CacheSearchIndex", "Response parsed, reindexing started.")
                        reindex(result)
                    } else {
                        Logger.error(
                            "CacheSearchIndex",
                            "Failed to fetch local cache, error code = $code, body = $body"
                        )
                    }
                } catch (e: IOException) {
                    Logger.error("CacheSearchIndex", "Failed to fetch local cache due to fatal error", e)
                }
            }
        }

        // Only column 0 of the first row is read. SQL NULL or no row gives null. args[0] appears
        // in the logs as the item id.
        private fun queryUserInfo(
            database: SQLiteDatabase,
            query: String,
            args: Array<String>
        ): Any? {
            try {
                database.rawQuery(query, args).use { cursor ->
                    if (cursor.moveToNext()) {
                        val json = if (cursor.isNull(0)) null else cursor.getString(0)
                        json?.let {
                            return resultAdapter.fromJson(it)
                        }
                    } else {
                        Logger.debug(
                            "CacheSearchIndex",
                            "User info for item with id = ${args[0]} not found."
                        )
                    }
                    return null
                }
            } catch (e: Exception) {
                Logger.error(
                    "CacheSearchIndex",
                    "Failed to retrieve userInfo for item with id = ${args[0]}",
                    e
                )
                return null
            }
        }

        private fun reindex(data: List<RemoteResult>): Int? {
            //invokes work on the DB side that might take some time, guarded by the check for the original DB before invocation
            return database?.let { db ->
                indexingFinished = false
                val startTime = System.currentTimeMillis()
                var statement: SQLiteStatement? = null
                try {
                    // Dropping and recreating inside one transaction means a failure partway
                    // through rolls back to the previous table.
                    db.beginTransaction()
                    db.execSQL("DROP TABLE IF EXISTS search_index;")
                    // id and cid are stored but not searchable. prefix='1 2' makes fts5 keep extra
                    // indexes for one- and two-character prefix queries.
                    db.execSQL("CREATE VIRTUAL TABLE search_index USING fts5(\n    id UNINDEXED, cid UNINDEXED, title, description, user_info,\n    prefix='1 2'\n);")
                    // The statement is compiled once and reused for every row. clearBindings drops
                    // the previous row's values before each bind.
                    statement = db.compileStatement("INSERT INTO search_index (id, cid, title, description, user_info)\nVALUES (?, ?, ?, ?, ?);")
                    // Results reported as empty are skipped, so the row count can be lower than
                    // the size of data.
                    data.filterNot { it.isEmptyResult() }.forEach {
                        statement.clearBindings()
                        statement.bindStringArgs(
                            arrayOf(
                                it.id,
                                it.categoryId,
                                it.title,
                                it.descriptionText,
                                it.userInfo
                            )
                        )
                        statement.executeInsert()
                    }
                    db.setTransactionSuccessful()
                    indexingFinished = true
                } catch (e: Exception) {
                    Logger.error("CacheSearchIndex", "Reindexing of local cache failed", e)
                } finally {
                    // Without setTransactionSuccessful, this rolls the rebuild back, and
                    // indexingFinished stays false.
                    db.endTransaction()
                    statement?.close()
                }
                // The elapsed time is logged even when the rebuild failed.
                val time = System.currentTimeMillis() - startTime
                Logger.debug("CacheSearchIndex", "Reindexing finished, total reindexing time: $time ms.")
            }
        }

        // Opens or creates the database file in the app cache directory. Its key comes from public
        // preferences under a fixed alias. The block runs in the caller's context once the
        // database is open. The result is null if opening throws SQLiteException or if the block
        // throws one. The default empty block lets open keep the connection.
        private suspend fun withOpenedDatabase(block: (SQLiteDatabase) -> Unit = {}): SQLiteDatabase? {
            val db = try {
                withContext(Dispatchers.IO) {
                    SQLiteDatabase.openOrCreateDatabase(
                        "${appCtx.cacheDir.path}/search-local-cache.db",
                        PegaCoreHolder.pegaCore.publicPreferences.getOrCreateEncryptionKey(
                            "PMC-Search-LocalCache-Key"
                        ),
                        null
                    )
                }
            } catch (e: SQLiteException) {
                Logger.error("CacheSearchIndex", "Unable to open search LocalCache database", e)
                return null
            }
            try {
                block(db)
                return db
            } catch (e: SQLiteException) {
                Logger.error("CacheSearchIndex", "Unable to open search LocalCache database", e)
            }
            return null
        }

        // These constants must stay in step with the column and table names in the CREATE
        // statement in reindex.
        private const val idColumn = "id"

        private const val tableName = "search_index"

        private const val userInfoColumn = "user_info"
    }
}
