/*
 * Creates and drops the FTS5 tables that hold cached list items.
 */
package com.lanritec.mobileclient.lib.list.cache

import net.sqlcipher.database.SQLiteDatabase

internal class ListSchema(private val database: SQLiteDatabase) {


    fun createTable(tableName: String) {

        // `prefix='1 2'` adds indexes for one- and two-character prefixes. Without `IF NOT
        // EXISTS`, this fails if the table already exists.
        database.execSQL("""
                CREATE VIRTUAL TABLE $tableName USING fts5(
                    title, description, status, icon, user_info,
                    prefix='1 2'
                );
                """)
    }

    fun dropTable(tableName: String) {
        database.execSQL("DROP TABLE IF EXISTS $tableName;")
    }
}
