/*
 * Builds a DELETE that discards every row still marked 2, the counterpart of ApplySoftUpsertedSql,
 * which keeps those rows by resetting their flag instead.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public class RejectSoftInsertedSql extends SqlStatement {

    RejectSoftInsertedSql(String tableName, TableDefinition store) {
        super(tableName, store);
    }

    public String toSql() {

        return "DELETE FROM " + SqlStatement.quoteIdentifier(this.tableName) + " WHERE \"softflag.INTERNAL@\" = 2";
    }
}
