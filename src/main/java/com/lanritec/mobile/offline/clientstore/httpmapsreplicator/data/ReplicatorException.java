/*
 * JsonException subtype for replication data errors, such as a value that fails to parse or an
 * incomplete record in CUDRecord.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

import com.lanritec.mobile.offline.clientstore.transport.http.JsonException;

/**
 * The Replicator exception
 */
public class ReplicatorException extends JsonException {

    public ReplicatorException(String message) {
        super(message);
    }

    public ReplicatorException(String message, Throwable cause) {
        super(message, cause);
    }

}
