/*
 * Maps the column type names used in schema JSON to SQL column types, with several names sharing
 * one storage type.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema;

public enum  BaseSchemaOperation$DATA_TYPES {
    TEXT,
    NUMBER,
    DATETIME,
    DATE,
    TIME,
    REAL,
    BOOLEAN;

    public String getTypeValue() {
        return this.getTypeValue(0);
    }

    /**
     * maxLength only affects TEXT: 0 gives TEXT and 50 gives VARCHAR(50); NUMBER and BOOLEAN both
     * map to BIGINT, and the three date and time kinds all map to DATETIME.
     */
    public String getTypeValue(int maxLength) {
        switch (this) {
            case NUMBER:
            case BOOLEAN:
                return "BIGINT";
            case DATETIME:
            case DATE:
            case TIME:
                return "DATETIME";
            case TEXT:
                return (maxLength == 0) ? "TEXT" : "VARCHAR(" + maxLength + ")";
            case REAL:
                return "REAL";
        }
        return "TEXT";
    }
}
