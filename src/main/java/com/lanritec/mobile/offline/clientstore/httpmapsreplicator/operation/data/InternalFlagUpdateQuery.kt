/*
 * Builds an UPDATE that changes the "softflag.INTERNAL@" column from 0 to 1 on every row of the
 * statement's table.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data

import com.lanritec.mobile.offline.clientstore.control.TableDefinition

internal class InternalFlagUpdateQuery(tableName: String, def: TableDefinition) : SqlStatement(tableName, def) {

    fun toSql() = """
            UPDATE $tableName
            SET "softflag.INTERNAL@" = 1
            WHERE "softflag.INTERNAL@" = 0
            """.trimIndent()
}
