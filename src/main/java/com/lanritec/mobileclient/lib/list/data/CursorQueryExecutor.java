package com.lanritec.mobileclient.lib.list.data;

import android.database.Cursor;

import com.lanritec.mobileclient.lib.list.ListItem;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Entity for querying cursor
 */
public interface CursorQueryExecutor {

    /**
     * Executes a query and passes the resulting cursor to the given callback.
     * @param query SQLite query to execute.
     * @param onRecordListReady suspending method that receives the resulting cursor.
     */
    void execute(String query, Function2<? super Cursor, ? super Continuation<? super Unit>, ? extends Object> onRecordListReady);


    /**
     * Compiles a query from {@link ListItem}.
     * @param item Definition of the list item.
     * @return query string
     */
    String buildQuery(ListItem item);

    /**
     * Sets the handler for errors.
     * @param errorHandler callback to error handler.
     */
    void setErrorHandler(Function2<? super Throwable, ? super Integer, Unit> errorHandler);

    /**
     * Closes cursor and internal resources.
     */
    void close();

}
