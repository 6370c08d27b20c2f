/*
 * Stores per-table metadata, a table name with its ctip, in custom_tables_metadata, using a
 * softflag column to mark the state of each row. save runs in one transaction: it first sets
 * softflag 1 on the table's row that has softflag 0, then inserts or replaces the record with
 * softflag 2. listTables returns every row whose softflag is not 2, so a record that save has just
 * written is left out while its flag stays 2.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import android.database.CursorWrapper
import com.lanritec.mobile.offline.clientstore.extensions.asSequence
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CustomTableMetadata
import com.lanritec.mobile.offline.clientstore.storage.database.Database

class CustomTableMetadataStore(database: Database) : SoftFlagDao<CustomTableMetadata>("custom_tables_metadata", database) {

    fun listTables(): List<CustomTableMetadata> {
        val cursor = rawQuery(selectSql, null)
        val dataCursor = CursorWrapper(cursor)
        val tableNameIndex = dataCursor.getColumnIndex("tableName")
        val ctipIndex = dataCursor.getColumnIndex("ctip")
        // use closes the wrapper, and with it the cursor, once reading ends; toList forces the
        // lazy sequence before that, otherwise rows would be read from a closed cursor.
        return dataCursor.use {
            dataCursor.asSequence()
                    .map { row -> CustomTableMetadata(row.getString(tableNameIndex), row.getString(ctipIndex)) }
                    .toList()
        }
    }

    fun save(record: CustomTableMetadata) {
        transaction {
            // Flags the current row of the table, then stores the record with softflag 2
            execute(updateSoftflagSql, arrayOf(record.tableName), 103)
            // Code 102 sends this through a cached compiled statement and executeInsert; the
            // update above used code 103, so its changed-row count was returned but is not used
            // here.
            execute(insertSql, arrayOf(record.tableName, record.ctip, 2), 102)
        }
    }

    companion object {
        private val updateSoftflagSql = "UPDATE custom_tables_metadata\nSET softflag = 1\nWHERE\nsoftflag = 0\nAND tableName = ?;"
        private val insertSql = "INSERT OR REPLACE INTO custom_tables_metadata\n(tableName, ctip, softflag)\nVALUES\n(?, ?, ?)"
        private val selectSql = "SELECT tableName, ctip\nFROM custom_tables_metadata\nWHERE softflag != 2;"
    }

}
