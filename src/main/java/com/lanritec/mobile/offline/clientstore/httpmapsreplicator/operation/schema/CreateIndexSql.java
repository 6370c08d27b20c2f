/*
 * Builds a CREATE INDEX on the SRC_ copy of a table, either over the soft flag column alone or
 * over columns listed in a JSON array. The one-argument constructor selects the soft flag index;
 * the other supplies the column list and a number that keeps index names apart.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateIndexSql {

    private JSONArray columns;
    private String tableName;
    private int indexNumber;
    private boolean soft;

    public CreateIndexSql(String tableName) {
        this.tableName = tableName;
        this.soft = true;
    }

    public CreateIndexSql(String tableName, JSONArray columns, int indexNumber) {
        this.tableName = tableName;
        this.columns = columns;
        this.indexNumber = indexNumber;
    }

    public String toSql() throws JSONException {
        StringBuilder sb = new StringBuilder();

        // Names come out as SRC_orders_idx2 for a numbered index and SRC_orders_idx_soft for the
        // flag index.
        String indexName = "SRC_" + tableName + "_idx" + (!this.soft ? String.valueOf(this.indexNumber) : "_soft");
        sb.append("CREATE INDEX ").append(quoteIdentifier(indexName));
        sb.append(" ON ").append(quoteIdentifier("SRC_" + tableName)).append("(");
        if (!this.soft) {
            boolean first = true;
            for (int i = 0; i < columns.length(); ++i) {
                if (!first) {
                    sb.append(", ");
                }

                // Each entry is a column name, optionally followed after the first whitespace by a
                // suffix such as DESC; "price DESC" becomes "price" DESC.
                String[] val = columns.getString(i).split("[ \t\n\f\r]", 2);
                String columnName;
                columnName = quoteIdentifier(val[0]);
                sb.append(columnName);

                if (val.length == 2) {
                    // The suffix is appended unquoted, so only letters, digits, underscores and
                    // whitespace are accepted, and anything else raises JSONException.
                    if (!val[1].matches("[A-Za-z0-9_ \t\n\f\r]*")) {
                        throw new JSONException("Invalid index column definition: " + columns.getString(i));
                    }
                    sb.append(" " + val[1]);
                }
                first = false;
            }
        } else {
            sb.append("\"softflag.INTERNAL@\"");
        }

        return sb.append(")").toString();
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
