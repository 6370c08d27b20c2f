/*
 * Record of one sync state, assembled through its nested builder and fixed by build(). Its final
 * fields carry the running flag, last event, upsert and delete maps keyed by string, the changed
 * table names, the completion flag and error details. The maps and list are the same objects that
 * were handed to the builder, not copies.
 */
package com.lanritec.mobile.offline.clientstore;

import java.util.List;
import java.util.Map;

public class SyncSnapshot {

    public final boolean running;
    public final ClientStoreManagerService.LastEvent lastEvent;
    public final Map<String, List<String>> upserts;
    public final Map<String, List<String>> deletes;
    public final List<String> changedTables;
    public final boolean complete;
    public final int errorCode;
    public final String message;
    public final boolean failed;

    /**
     * Private, so instances come only from SyncSnapshotBuilder.build(); each field takes the
     * builder's value as it stands at that moment.
     */
    private SyncSnapshot(SyncSnapshotBuilder builder) {
        running = builder.running;
        lastEvent = builder.lastEvent;
        upserts = builder.upserts;
        deletes = builder.deletes;
        changedTables = builder.changedTables;
        complete = builder.complete;
        errorCode = builder.errorCode;
        message = builder.message;
        failed = builder.failed;
    }


    /**
     * Fields that are never set keep Java defaults: false for the flags, 0 for errorCode, and null
     * for the event, maps, list and message.
     */
    public static class SyncSnapshotBuilder {
        private boolean running;
        private ClientStoreManagerService.LastEvent lastEvent;
        private Map<String, List<String>> upserts;
        private Map<String, List<String>> deletes;
        private List<String> changedTables;
        private boolean complete;
        private int errorCode;
        private String message;
        private boolean failed;

        /**
         * Each call makes a new snapshot from the current values, so one builder can yield several
         * snapshots, and later setter calls do not change snapshots already built.
         */
        public SyncSnapshot build() {
            return new SyncSnapshot(this);
        }

        public SyncSnapshotBuilder setDeletes(Map<String, List<String>> newDeletes) {
            deletes = newDeletes;
            return this;
        }

        public SyncSnapshotBuilder setLastEvent(ClientStoreManagerService.LastEvent newLastEvent) {
            lastEvent = newLastEvent;
            return this;
        }

        /**
         * Unlike the other setters this returns void, so it cannot be chained and must be called
         * as its own statement.
         */
        public void setFailed(boolean failed) {
            this.failed = failed;
        }

        public SyncSnapshotBuilder setRunning(boolean newRunning) {
            running = newRunning;
            return this;
        }

        public SyncSnapshotBuilder setErrorCode(int newErrorCode) {
            errorCode = newErrorCode;
            return this;
        }

        public SyncSnapshotBuilder setMessage(String newMessage) {
            message = newMessage;
            return this;
        }

        public SyncSnapshotBuilder setChangedTables(List<String> newChangedTables) {
            changedTables = newChangedTables;
            return this;
        }

        public SyncSnapshotBuilder setUpserts(Map<String, List<String>> newUpserts) {
            upserts = newUpserts;
            return this;
        }

        public SyncSnapshotBuilder setComplete(boolean newComplete) {
            complete = newComplete;
            return this;
        }
    }
}
