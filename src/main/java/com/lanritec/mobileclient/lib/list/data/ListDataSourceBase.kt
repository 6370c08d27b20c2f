/*
 * Base for list data sources that look up items and run searches against their own table in
 * ListCache's database. Subclasses supply tableName and set indexed once indexing has finished.
 * Until then, find hands its callback a null cursor.
 */
package com.lanritec.mobileclient.lib.list.data

import android.database.Cursor
import com.lanritec.mobileclient.lib.list.ListItem
import com.lanritec.mobileclient.lib.list.cache.ListCache
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal abstract class ListDataSourceBase(protected val scope: CoroutineScope) : CursorQueryExecutor {
    protected open lateinit var tableName: String
    protected var indexed: Boolean = false
    companion object {
        const val THREAD_NAME = "ListDataSourceBase"
    }

    /**
     * Holds the most recent search so the next call to find can cancel it.
     */
    private var job: Job? = null

    private val isIndexed: Boolean
        get() {
            if (!indexed) {
                Logger.debug(THREAD_NAME, "Indexing not finished yet")
                return false
            }
            return true
        }

    /**
     * Reads the first column of the first row stored for the item's userInfoKey. It returns null
     * when there is no row or when the query throws, and use closes the cursor either way.
     */
    override fun buildQuery(item: ListItem): String? = try {
        ListCache.dao.getUserInfo(item.userInfoKey, tableName).use { cursor ->
            if (cursor?.moveToNext() == true) {
                cursor.getString(0)
            } else {
                Logger.debug(THREAD_NAME, "Item key not found for rowid = ${item.userInfoKey} in $tableName table.")
                null
            }
        }
    } catch (e: Exception) {
        Logger.error(THREAD_NAME, "Failed to retrieve userInfo for item with id = ${item.userInfoKey} from " +
                "$tableName table.", e)
        null
    }

    /**
     * this function assures there is only one query active at the time. If new query appears all previous ones get
     * cancelled.
     */
    override fun find(phrase: String, completionHandler: suspend (cursor: Cursor?) -> Unit) {
        // The previous search is cancelled before a new one starts on the default dispatcher, so
        // normally only the latest phrase reaches its callback.
        job?.cancel()
        job = scope.launch(Dispatchers.Default) {
            // The indexed flag is checked when the coroutine runs, not when find is called.
            if (isIndexed) {
                val startTime = System.currentTimeMillis()
                val cursor = ListCache.dao.search(phrase, tableName)
                Logger.debug(THREAD_NAME, "Index queried in ${System.currentTimeMillis() - startTime} ms.")
                // The callback receives the cursor and is responsible for it from this point.
                completionHandler.invoke(cursor)
            } else {
                completionHandler.invoke(null)
            }
        }
    }

    override fun close() {
        // This closes the database that ListCache.getDatabase returns, not just this table.
        ListCache.getDatabase().close()
    }
}
