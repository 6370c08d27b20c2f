/*
 * Builds an UPDATE that resets the soft flag to 0 on every row still marked 2, so those rows are
 * kept and show up in any view CreateViewSql builds over that table.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public class ApplySoftUpsertedSql extends SqlStatement {

    ApplySoftUpsertedSql(String tableName, TableDefinition store) {
        super(tableName, store);
    }

    public String toSql() {
        return "UPDATE " + SqlStatement.quoteIdentifier(this.tableName) + " SET \"softflag.INTERNAL@\" = 0" +
                " WHERE \"softflag.INTERNAL@\" = 2";
    }
}
