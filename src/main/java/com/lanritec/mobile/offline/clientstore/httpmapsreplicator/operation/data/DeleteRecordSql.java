/*
 * Builds a parameterized soft delete: instead of removing a row, it sets the soft flag to 1 on the
 * row matching the table's key columns, but only while that flag is still 0.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public class DeleteRecordSql extends SqlStatement {

    DeleteRecordSql(String tableName, TableDefinition store) {
        super(tableName, store);
    }

    public String toSql() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        sb.append("UPDATE ").append(SqlStatement.quoteIdentifier(this.tableName));
        sb.append(" SET ").append("\"softflag.INTERNAL@\"").append(" = ").append(1);
        sb.append(" WHERE ");

        // One "col = ?" term per key, in getKeyIndexes order, so callers must bind key values in
        // that order; keys id and region give WHERE "id" = ?  AND "region" = ?  AND then the flag
        // test.
        for (int i = 0; i < this.store.getKeyCount(); i++) {
            if (!first) {
                sb.append(" AND ");
            }

            int keyPosition = store.getKeyIndexes().get(i);

            sb.append(SqlStatement.quoteIdentifier(store.getColumnName(keyPosition)));

            sb.append(" = ? ");
            first = false;
        }

        // With no key columns the WHERE holds only the flag test, so every row whose flag is 0 is
        // marked.
        if (!first) {
            sb.append(" AND ");
        }

        sb.append("\"softflag.INTERNAL@\"").append(" = ").append(0);

        return sb.toString();
    }

}
