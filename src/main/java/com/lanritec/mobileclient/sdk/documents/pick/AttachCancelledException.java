/*
 * A fixed error type that passes the message "Attaching cancelled" and null to its superclass.
 */
package com.lanritec.mobileclient.sdk.documents.pick;

public final class AttachCancelledException extends PickOption {
    public AttachCancelledException() {
        super("Attaching cancelled", null);
    }
}
