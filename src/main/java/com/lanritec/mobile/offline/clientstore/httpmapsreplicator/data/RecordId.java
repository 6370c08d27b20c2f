package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * The RecordId class wraps identifier of record in the table
 */
public class RecordId {

    private String value;

    public RecordId(String value) {
        this.value = value;
    }

    @SuppressWarnings("WeakerAccess")
    public String getValue() {
        return value;
    }

}
