/*
 * Mutable holder of a table, column, source and target name, and the base class of ActionChunk.
 * toString gives "table:column -> target", for example "orders:id -> key", leaving out source and
 * printing "null" for unset parts.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * Simplified class describing the column mapping
 */
public class ColumnMapping {

    private String target;
    private String column;
    private String source;
    private String table;

    public ColumnMapping() {
    }

    public final String getTarget() {
        return target;
    }

    public final String getColumn() {
        return column;
    }

    public final String getSource() {
        return source;
    }

    public final String getTable() {
        return table;
    }

    public final void setTarget(String target) {
        this.target = target;
    }

    public final void setColumn(String column) {
        this.column = column;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final void setTable(String table) {
        this.table = table;
    }

    @Override
    public String toString() {
        return table + ":" + column + " -> " + target;
    }
}
