package com.lanritec.mobileclient.lib.list.data

import android.database.Cursor

import com.lanritec.mobileclient.lib.list.ListItem

/**
 * Entity for querying cursor
 */
internal interface CursorQueryExecutor {

    /**
     * Executes a query and passes the resulting cursor to the given callback.
     * @param query SQLite query to execute.
     * @param onRecordListReady suspending method that receives the resulting cursor.
     */
    fun find(query: String, onRecordListReady: suspend (cursor: Cursor?) -> Unit)


    /**
     * Compiles a query from {@link ListItem}.
     * @param item Definition of the list item.
     * @return query string
     */
    fun buildQuery(item: ListItem): String?

    /**
     * Sets the handler for errors.
     * @param errorHandler callback to error handler.
     */
    fun prepare(errorHandler: (Throwable?, Int) -> Unit)

    /**
     * Closes cursor and internal resources.
     */
    fun close()

}
