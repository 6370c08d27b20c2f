/*
 * Builds a CREATE TABLE IF NOT EXISTS for the TMP_ copy of a table from a JSON array of column
 * objects, each with name, type, optional maxLength and isKey. Every table gets an extra soft flag
 * column defaulting to 0, and the primary key spans the key columns plus that flag.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTableSql {

    private JSONArray columns;
    private String tableName;

    public CreateTableSql(String tableName, JSONArray columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String toSql() throws JSONException {
        StringBuilder sb = new StringBuilder();
        StringBuilder keys = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdentifier("TMP_" + tableName)).append(" (");

        for (int i = 0; i < this.columns.length(); i++) {
            JSONObject column = this.columns.getJSONObject(i);

            String columnName = column.getString("name");
            // Type names match the DATA_TYPES constants case-insensitively; an unknown name makes
            // valueOf throw IllegalArgumentException, and a missing isKey makes getBoolean throw
            // JSONException.
            BaseSchemaOperation$DATA_TYPES columnType = BaseSchemaOperation$DATA_TYPES.valueOf(column.getString("type").toUpperCase(Locale.US));
            String columnTypeValue = column.has("maxLength") ? columnType.getTypeValue(column.getInt("maxLength"))
                    : columnType.getTypeValue();
            Boolean columnIsKey = column.getBoolean("isKey");

            sb.append(quoteIdentifier(columnName));
            sb.append(" ").append(columnTypeValue);
            if (columnIsKey) {
                keys.append(quoteIdentifier(columnName));
                keys.append(", ");
            }
            sb.append(", ");
        }

        sb.append("\"softflag.INTERNAL@\"").append(" INTEGER DEFAULT 0, ");
        // With the flag in the key, one key value can hold several rows that differ in flag; with
        // no key columns the flag alone is the key.
        keys.append("\"softflag.INTERNAL@\"");

        sb.append(" PRIMARY KEY (").append(keys).append("))");

        return sb.toString();
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
