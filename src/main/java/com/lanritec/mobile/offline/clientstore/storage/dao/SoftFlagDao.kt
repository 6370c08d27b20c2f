package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.storage.database.Database

abstract class SoftFlagDao<T>(private val tableName: String, database: Database) : DatabaseAccessor(database) {
    /**
     * The table name is put straight into the SQL text, so it must be a valid identifier.
     */
    private val commitPendingSql = """
            UPDATE $tableName
            SET softflag = 0
            WHERE softflag = 2;
            """.trimIndent()

    private val deleteMarkedSql = """
            DELETE FROM $tableName
            WHERE softflag = 1;
            """.trimIndent()

    private val deletePendingSql = """
            DELETE FROM $tableName
            WHERE softflag = 2;
            """.trimIndent()

    private val restoreMarkedSql = """
            UPDATE $tableName
            SET softflag = 0
            WHERE softflag = 1;
            """.trimIndent()

    /**
     *  Mark all undeleted flags in table as deleted.
     */
    private val markDeletedSql = """
            UPDATE $tableName
            SET softflag = 1
            WHERE softflag = 0;
            """.trimIndent()

    private val clearAllSql = "DELETE FROM $tableName"

    /**
     * Commit any pending flags with softflag of 2 to 0. Removes any rows marked deleted.
     */
    fun commit() {
        // Both steps share one transaction so pending rows are never committed while the deleted
        // ones remain, or the reverse.
        transaction {
            execute(commitPendingSql, null, 103)
            execute(deleteMarkedSql, null, 104)
        }
    }

    fun clearAll() {
        // Deletes every row regardless of soft flag.
        execute(clearAllSql, null, 104)
    }

    /**
     * Drop any pending rows and restore the rows marked deleted.
     */
    fun rollback() {
        // Pending rows go first; restoring marked rows to 0 afterwards cannot touch them.
        transaction {
            execute(deletePendingSql, null, 104)
            execute(restoreMarkedSql, null, 103)
        }
    }

    /**
     * Update any undeleted entries to pending to be deleted.
     */
    fun markDeleted() {
        // Rows already pending (flag 2) are left as they are; only flag 0 rows become 1.
        execute(markDeletedSql, null, 103)
    }
}
