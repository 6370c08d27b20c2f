/*
 * Reads replicated table definitions from schema_info, where each row holds a table name, its
 * columns and indices as JSON array text, and a soft flag. Rows with flag 0 are committed and rows
 * with flag 2 are pending. Each lookup builds a TableDefinition from the JSON and wraps it in a
 * ReplicatedQueryTable whose boolean is true for pending rows. The bulk reads are wrapped in
 * transaction blocks and return maps keyed by table name.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.control.TableDefinition
import com.lanritec.mobile.offline.clientstore.extensions.asSequence
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data.ReplicatedQueryTable
import com.lanritec.mobile.offline.clientstore.storage.database.Database
import org.json.JSONArray

class ReplicatedTableDao(connection: Database) : DatabaseAccessor(connection) {

    fun getTableSchema(tableName: String): TableDefinition? {
        // Only the committed row is considered; the flag is bound as the string "0".
        val selectionArgs = arrayOf(
            tableName,
            "0"
        )
        rawQuery(
            "SELECT columns, indices FROM schema_info WHERE tablename = ? AND softflag = ?",
            selectionArgs
        ).use { cursor ->
            if (cursor.moveToNext()) {
                // JSONArray throws JSONException if the stored text is not a valid JSON array.
                val columns = JSONArray(cursor.getString(0))
                val indices = JSONArray(cursor.getString(1))
                return TableDefinition(tableName, columns, indices)
            } else {
                return null
            }
        }
    }

    /**
     * Returns committed tables only; the false argument marks each entry as not pending.
     */
    fun getAllTables(): Map<String, ReplicatedQueryTable> = transaction {
        val result = mutableMapOf<String, ReplicatedQueryTable>()
        rawQuery("SELECT tablename, columns, indices FROM schema_info WHERE softflag = 0", emptyArray())
            .use { cursor ->
                cursor.asSequence().forEach {
                    val tableName = it.getString(0)
                    val columns = JSONArray(it.getString(1))
                    val indices = JSONArray(it.getString(2))
                    // If the same table name appears in more than one flag-0 row, the later row
                    // overwrites the earlier entry.
                    result[tableName] = ReplicatedQueryTable(
                        TableDefinition(tableName, columns, indices), false
                    )
                }

            }
        result
    }

    /*
     * Soft flag 2 marks a table that is pending commit, soft flag 0 a committed one.
     */
    fun getTable(tableName: String, isInitializing: Boolean): ReplicatedQueryTable? {
        // First, check if there's a pending (soft flag = 2) update.
        var replicatedQueryTable: ReplicatedQueryTable? = queryTable(
            tableName,
            "2"
        )
        // If the pending update is not found...
        if (replicatedQueryTable == null) {
            // ... and we're not initializing, then return the current soft flag = 0 update.
            if (!isInitializing) {
                replicatedQueryTable = queryTable(tableName, "0")
            }
        }

        // For example, if only a flag-0 row exists, this is that row when not initializing and
        // null when initializing; a flag-2 row always wins.
        return replicatedQueryTable
    }

    private fun queryTable(tableName: String, softFlag: String): ReplicatedQueryTable? {
        val selectionArgs = arrayOf(
            tableName,
            softFlag
        )
        rawQuery(
            "SELECT columns, indices FROM schema_info WHERE tablename = ? AND softflag = ?",
            selectionArgs
        ).use { cursor ->
            cursor.asSequence().firstOrNull()?.let {
                val columns = JSONArray(it.getString(0))
                val indices = JSONArray(it.getString(1))
                // The pending marker comes from the requested flag, so "2" yields true and "0"
                // yields false; softFlag must parse as an integer, or toInt throws
                // NumberFormatException.
                return ReplicatedQueryTable(
                    TableDefinition(tableName, columns, indices),
                    softFlag.toInt() == 2
                )
            }
            return null
        }
    }

    /**
     * Maps every table that has a committed or pending row, preferring the pending definition;
     * rows with any other soft flag are excluded.
     */
    val changedTables: Map<String, ReplicatedQueryTable>
        get() = transaction {
            val result = mutableMapOf<String, ReplicatedQueryTable>()
            // A table can have both a pending and a committed row; rows are ordered by soft flag,
            // so the pending row comes last and wins in the map.
            rawQuery("SELECT tablename, columns, indices, softflag FROM schema_info WHERE softflag IN (2, 0) ORDER BY softflag", emptyArray())
                .use { cursor ->
                    cursor.asSequence().forEach {
                        val tableName = it.getString(0)
                        val columns = JSONArray(it.getString(1))
                        val indices = JSONArray(it.getString(2))
                        val softFlag = it.getInt(3)
                        result[tableName] = ReplicatedQueryTable(
                            TableDefinition(tableName, columns, indices),
                            softFlag == 2
                        )
                    }
                }
            result
        }

    /**
     * Includes only tables with a pending row, each flagged as pending, so a table with just a
     * committed row is absent.
     */
    val pendingTables: Map<String, ReplicatedQueryTable>
        get() = transaction {
            val result = mutableMapOf<String, ReplicatedQueryTable>()
            rawQuery("SELECT tablename, columns, indices FROM schema_info WHERE softflag = 2", emptyArray())
                .use { cursor ->
                    cursor.asSequence().forEach {
                        val tableName = it.getString(0)
                        val columns = JSONArray(it.getString(1))
                        val indices = JSONArray(it.getString(2))
                        val replicatedQueryTable = ReplicatedQueryTable(
                            TableDefinition(tableName, columns, indices), true
                        )
                        result[tableName] = replicatedQueryTable
                    }
                }
            result
        }

    companion object {
    }
}
