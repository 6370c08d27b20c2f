/*
 * Builds an INSERT naming columns 0 to getColumnCount-1 of the table definition in that order,
 * followed by the soft flag column, with one ? placeholder for each.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public class InsertRecordSql extends SqlStatement {

    InsertRecordSql(String tableName, TableDefinition store) {
        super(tableName, store);
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder();
        StringBuilder values = new StringBuilder();

        sql.append("INSERT INTO ");
        sql.append(SqlStatement.quoteIdentifier(this.tableName));

        boolean first = true;

        sql.append(" (");
        values.append(" (");

        // The column list and placeholder list grow together so their counts match; columns a, b,
        // c give ("a", "b", "c", flag) VALUES (?, ?, ?, ?).
        for (int i = 0; i < this.store.getColumnCount(); i++) {
            if (!first) {
                sql.append(", ");
                values.append(", ");
            }

            sql.append(SqlStatement.quoteIdentifier(store.getColumnName(i)));
            values.append("?");
            first = false;
        }

        // The flag is the last bound parameter, after the column values, so the caller supplies
        // the row's starting flag value.
        sql.append(", ").append("\"softflag.INTERNAL@\"").append(")");
        values.append(", ?)");

        sql.append(" VALUES ").append(values);

        return sql.toString();
    }

}
