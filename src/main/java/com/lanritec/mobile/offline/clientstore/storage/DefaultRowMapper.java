package com.lanritec.mobile.offline.clientstore.storage;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps every column of the row under its name, with the value as stored.
 */
class DefaultRowMapper extends RowMapper {

    @Override
    public Map<String, Object> parseRow(Cursor cursor) {
        Map<String, Object> row = new HashMap<>();
        // When two columns share a name, as in a join, only the value of the later column is kept.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.put(cursor.getColumnName(i), getColumnValue(cursor, i));
        }
        return row;
    }
}
