package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.storage.database.Database

/**
 * Clears the replicated tables around a synchronization that rebuilds them in TMP_ tables: the
 * pending tables either replace the current SRC_ tables and their views, or are dropped.
 */
class ReplicaTableCleaner(private val database: Database) : DatabaseAccessor(database) {

    /**
     * Drops the current view and SRC_ table of every pending table, so the TMP_ table can be renamed
     * in their place, and marks the current table's schema row as replaced (softflag 1, deleted when
     * the pending row is committed).
     */
    fun applyPending() {
        // The pending table names are read once, before any statement runs.
        ReplicatedTableDao(database).pendingTables.keys.forEach { name ->
            execute("DROP VIEW IF EXISTS ${quote(name)}", null, 105)
            execute("DROP TABLE IF EXISTS ${quote("SRC_$name")}", null, 105)
            // Only the current row (softflag 0) is marked, and a row already marked 1 is left as
            // it is.
            execute("UPDATE schema_info SET softflag = 1 WHERE tablename = ? AND softflag = 0", arrayOf(name), 103)
        }
    }

    /**
     * Drops the TMP_ table and the schema row of every pending table; the current tables stay as
     * they are.
     */
    fun rejectPending() {
        ReplicatedTableDao(database).pendingTables.keys.forEach { name ->
            execute("DROP TABLE IF EXISTS ${quote("TMP_$name")}", null, 105)
        }
        // Removes every schema_info row with softflag 2, not only the rows of the names dropped
        // above.
        execute("DELETE FROM schema_info WHERE softflag = ?", arrayOf(2), 104)
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b" and stays
     * one identifier.
     */
    private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
}
