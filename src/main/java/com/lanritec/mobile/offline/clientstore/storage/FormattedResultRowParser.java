/*
 * Turns each cursor row of a query on a schema-defined table into a map of formatted strings. Each
 * column's raw value comes from RowMapper.getColumnValue and is formatted by the converter the
 * matching schema returns for that column. Columns flagged as page properties become nested maps.
 * Columns prefixed with another table's name are grouped into per-table maps under "pxPages".
 * Schemas of those other tables are looked up through store.getSchemaCached, using a map that
 * lives as long as this parser.
 */
package com.lanritec.mobile.offline.clientstore.storage;

import android.database.Cursor;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.ConverterException;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.ValueConverter;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

class FormattedResultRowParser extends RowMapper {
    BaseStorageService store;

    private final TableDefinition schema;
    private final Map<String, TableDefinition> schemas;

    /**
     * Fails right away with StorageException when the store has no schema for the given key.
     */
    FormattedResultRowParser(final BaseStorageService store, final String largePageKey)
            throws StorageException, JSONException {
        this.store = store;
        this.schema = this.store.getSchema(largePageKey);
        if (this.schema == null) {
            throw new StorageException("Unable to get schema info for large datapage " + largePageKey);
        }
        // Seeded with the main schema and passed to getSchemaCached for every foreign-table column
        // across all rows this parser handles.
        this.schemas = new HashMap<>();
        this.schemas.put(this.schema.getName(), this.schema);
    }

    private void putNested(Map<String, Object> bean, String propertyName, String value) {
        // Example: "address.city" with "Paris" yields {address={city=Paris}}. Missing intermediate
        // maps are created, and existing ones are reused so sibling properties share them.
        String[] propertyNames = propertyName.split("\\.");

        Map<String, Object> current = bean;

        for (int i = 0; i < propertyNames.length - 1; i++) {
            if (!current.containsKey(propertyNames[i])) {
                current.put(propertyNames[i], new HashMap<String, Object>());
            }

            // Requires that any value already stored under an intermediate key is itself a Map.
            current = (Map<String, Object>) current.get(propertyNames[i]);
        }

        current.put(propertyNames[propertyNames.length - 1], value);
    }

    private static String readColumn(Cursor cursor, String name, int index, TableDefinition schema)
            throws StorageException {

        // Every column must be known to the schema; one unknown name aborts the whole row with
        // StorageException.
        ValueConverter c = schema.getColumn(name);

        if (c == null) {
            throw new StorageException("Query result does not match the schema of a table " + schema.getName()
                    + ". Cannot find a column named " + name);
        }

        Object val = RowMapper.getColumnValue(cursor, index);

        // Conversion failures are only logged and yield null, so parseRow leaves that column out
        // of the result.
        try {
            return c.format(val);
        } catch (ConverterException x) {
            Logger.debug("FormattedResRowParser", "Unable to convert column value to string", x);
        }

        return null;
    }

    private void putColumn(Map<String, Object> row, TableDefinition schema, String name, String value) {
        // The schema decides nesting: page properties go through putNested, and other names are
        // stored flat as given.
        if (schema.isPageProperty(name)) {
            putNested(row, name, value);
        } else {
            row.put(name, value);
        }
    }

    @Override
    public Map<String, Object> parseRow(Cursor cursor) throws StorageException, JSONException {

        Map<String, Object> row = new HashMap<>();
        Map<String, Object> pages = new HashMap<>();

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            TableDefinition schema = this.schema;
            String table = schema.getName();
            // Square brackets are stripped, so "[Orders.id]" becomes "Orders.id" before the prefix
            // check.
            String column = cursor.getColumnName(i).replaceAll("\\[", "").replaceAll("]", "");
            int fullColumnName = column.indexOf('.');
            boolean pageProperty = schema.isPageProperty(column);
            boolean parentPage = true;

            // columns prefixed with another table's name are collected under "pxPages"
            if (!pageProperty && fullColumnName != -1) {
                // Splits at the first dot only: "Cust.addr.city" gives table "Cust" and column
                // "addr.city".
                table = column.substring(0, fullColumnName);
                column = column.substring(fullColumnName + 1);
                // A prefix equal to the main table's name counts as a main-table column, so
                // "Main.id" lands in the row as "id".
                if (!table.equals(this.schema.getName())) {
                    schema = store.getSchemaCached(table, schemas);

                    parentPage = false;
                }
            }

            // The schema lookup uses the stripped name, but the value is read from the original
            // cursor index i.
            String value = readColumn(cursor, column, i, schema);

            // A null formatted value is skipped, so its key is absent rather than mapped to null.
            if (value != null) {
                if (parentPage) {
                    putColumn(row, schema, column, value);
                } else {
                    if (!pages.containsKey(table)) {
                        pages.put(table, new HashMap<String, Object>());
                    }

                    putColumn((Map<String, Object>) pages.get(table), schema, column, value);
                }
            }
        }

        // pxPages is added only when at least one foreign-table value was kept.
        if (pages.size() != 0) {
            row.put("pxPages", pages);
        }

        return row;
    }
}
