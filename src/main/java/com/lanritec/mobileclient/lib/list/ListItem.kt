/*
 * Represents one list entry: its display strings, the key for its user info, and a raw value that
 * resolveValue parses as JSON with one shared Moshi adapter.
 */
package com.lanritec.mobileclient.lib.list

import com.lanritec.mobileclient.lib.list.data.CursorQueryExecutor
import com.squareup.moshi.Moshi

/**
 * Single list entry with its display texts and its JSON value.
 */
internal class ListItem(
        val title: String?,
        val description: String?,
        val status: String?,
        val icon: String?,
        private val value: String?,
        val userInfoKey: String
){

    fun resolveValue(executor: CursorQueryExecutor?): Any? {
        // A stored value takes precedence over the executor's query, and with neither it returns
        // null; for example "{\"id\":3}" parses to a map holding 3.0.
        return (value ?: executor?.buildQuery(this))?.let { adapter.fromJson(it) }
    }

    companion object {

        private val adapter = Moshi.Builder().build().adapter(Any::class.java)
    }
}
