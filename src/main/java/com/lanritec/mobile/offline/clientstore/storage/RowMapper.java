package com.lanritec.mobile.offline.clientstore.storage;

import android.database.Cursor;

import java.util.Map;

import org.json.JSONException;

/**
 * Turns the current row of a query cursor into a map keyed by column name.
 */
abstract class RowMapper {

    abstract Map<String, Object> parseRow(Cursor cursor) throws StorageException, JSONException;

    /**
     * Reads a column in the type SQLite stored it as: Long, Double, byte[] or String, and null for
     * SQL NULL.
     */
    static Object getColumnValue(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                // Integers come back boxed as Long even when they would fit in an int, so callers
                // must not cast them to Integer.
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            // FIELD_TYPE_STRING and any other reported type are read as a String.
            default:
                return cursor.getString(index);
        }
    }
}
