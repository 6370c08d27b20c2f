/*
 * Builds a DELETE that physically removes every row of the table whose soft flag is 1, the mark
 * DeleteRecordSql sets on deleted records.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public class ApplySoftDeletedSql extends SqlStatement {

    ApplySoftDeletedSql(String tableName, TableDefinition store) {
        super(tableName, store);
    }

    public String toSql() {

        return "DELETE FROM " + SqlStatement.quoteIdentifier(this.tableName) + " WHERE \"softflag.INTERNAL@\" = 1";
    }
}
