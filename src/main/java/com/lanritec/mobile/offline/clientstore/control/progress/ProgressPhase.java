/*
 * Phase labels sent along with progress updates: NO_CHANGE, valued -1, goes with plain percentage
 * reports, and the other phases carry codes 1 to 7 in declaration order.
 */
package com.lanritec.mobile.offline.clientstore.control.progress;

public enum ProgressPhase {
    NO_CHANGE(-1),
    DEBUNDLING_STARTED(1),
    DEBUNDLING_COMPLETED(2),
    UPLOAD_STARTED(3),
    UPLOAD_COMPLETED(4),
    REQUEST_SENT(5),
    RESPONSE_INCOMING(6),
    RESPONSE_CONSUMED(7);

    private final int value;

    ProgressPhase(final int newValue) {
        value = newValue;
    }

    public final int getValue() { return value; }
}
