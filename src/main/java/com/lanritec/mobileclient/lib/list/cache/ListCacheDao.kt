/*
 * Runs reads and bulk inserts on FTS tables whose names the caller chooses. Table names are
 * spliced into the SQL text, while row values and search terms are bound as parameters. The caller
 * must close each returned `Cursor`.
 */
package com.lanritec.mobileclient.lib.list.cache

import android.database.Cursor

import com.lanritec.mobileclient.lib.bindStringArgs
import com.lanritec.mobileclient.lib.buildFtsQuery
import com.lanritec.mobileclient.lib.list.RemoteListItem

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteStatement

internal class ListCacheDao(private val database: SQLiteDatabase) {

    fun search(phrase: String, tableName: String): Cursor {
        var searchQuery = "SELECT rowid, title, description, status, icon, user_info, rowid FROM $tableName"

        if (phrase.isNotEmpty()) {
            // FTS5 `rank` is lower for better matches, so ascending order puts the best hits
            // first.
            searchQuery += " WHERE $tableName MATCH ? ORDER BY rank"
        }

        // The argument array must match the placeholders: one for a non-empty phrase, none
        // otherwise, so an empty phrase returns every row.
        val searchQueryParams = if (phrase.isNotEmpty()) arrayOf(phrase.buildFtsQuery())
        else emptyArray()

        return database.rawQuery(searchQuery, searchQueryParams)
    }

    fun getUserInfo(userInfoKey: String, tableName: String): Cursor {
        return database.rawQuery("Select user_info from $tableName where rowid = ?", listOf(userInfoKey).toTypedArray())
    }

    fun insertAll(tableName: String, data: Sequence<RemoteListItem>) {

        // One compiled statement is reused for every item. Nothing here opens a transaction, so
        // each insert commits on its own unless the caller wraps the call.
        val insertQuery: SQLiteStatement = database.compileStatement("""
                INSERT INTO $tableName (title, description, status, icon, user_info)
                VALUES (?, ?, ?, ?, ?);
            """)

        data.forEach {
            // Clears the previous item's bound values before the next item's are bound.
            insertQuery.clearBindings()
            insertQuery.bindStringArgs(arrayOf(it.title, it.description, it.status, it.icon, it.userInfo))
            insertQuery.executeInsert()
        }

        insertQuery.close()
    }

}
