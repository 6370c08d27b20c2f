/*
 * Re-exports the app's string resource ids as int constants for the portal chrome, the offline
 * indicator and the list component.
 */
package com.lanritec.mobileclient.web;

/**
 * Strings of the portal chrome, the offline indicator and the list component.
 */
public final class StringIds {
    public static final int MoreItem = R.string.MoreItem;
    public static final int back = R.string.back;
    public static final int offline = R.string.offline;
    public static final int syncing = R.string.syncing;
    public static final int synced = R.string.synced;
    public static final int syncFailed = R.string.syncFailed;
    public static final int noResults = R.string.noResults;
    public static final int noItems = R.string.noItems;
    /**
     * The constant name differs from the resource name it points at.
     */
    public static final int searchHint = R.string.listSearchHint;
}
