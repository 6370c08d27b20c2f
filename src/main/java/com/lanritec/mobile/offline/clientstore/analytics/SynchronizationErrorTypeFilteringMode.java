/*
 * Three filtering modes for synchronization error types: none, all but network failures, or all
 * failures.
 */
package com.lanritec.mobile.offline.clientstore.analytics;

public enum SynchronizationErrorTypeFilteringMode {
    NONE,
    ALL_BUT_NETWORK_FAILURES,
    ALL_FAILURES
}
