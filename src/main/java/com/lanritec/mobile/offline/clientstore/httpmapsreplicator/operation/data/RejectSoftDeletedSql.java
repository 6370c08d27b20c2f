/*
 * Builds an UPDATE that undoes soft deletes: every row marked 1 by DeleteRecordSql has its flag
 * reset to 0, so it stays in the table as before.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public class RejectSoftDeletedSql extends SqlStatement {

    RejectSoftDeletedSql(String tableName, TableDefinition store) {
        super(tableName, store);
    }

    public String toSql() {
        return "UPDATE " + SqlStatement.quoteIdentifier(this.tableName) + " SET \"softflag.INTERNAL@\" = 0"
                + " WHERE \"softflag.INTERNAL@\" = 1";
    }
}
