/*
 * Builds a CREATE VIEW that selects the named JSON columns from the given table, leaving out the
 * soft flag column and every row whose flag is 2.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateViewSql {

    private JSONArray columns;
    private String tableName;
    private String viewName;

    public CreateViewSql(String viewName, String tableName, JSONArray columns) {

        this.viewName = viewName;
        this.tableName = tableName;
        this.columns = columns;
    }

    public String toSql() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE VIEW ").append(quoteIdentifier(viewName)).append(" AS SELECT ");

        for (int i = 0; i < this.columns.length(); i++) {
            JSONObject column = this.columns.getJSONObject(i);

            String columnName = quoteIdentifier(column.getString("name"));

            sb.append(columnName);
            // A separator follows every column except the last, so name and qty give SELECT
            // "name", "qty" FROM the table.
            if (i + 1 != this.columns.length()) {
                sb.append(", ");
            }
        }

        sb.append(" FROM ").append(quoteIdentifier(tableName));
        // Rows marked 2 stay hidden until ApplySoftUpsertedSql resets them to 0 or
        // RejectSoftInsertedSql deletes them.
        sb.append(" WHERE ").append("\"softflag.INTERNAL@\"").append(" != ").append(2);

        return sb.toString();
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
