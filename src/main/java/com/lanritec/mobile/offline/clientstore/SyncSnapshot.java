package com.lanritec.mobile.offline.clientstore;

import java.util.List;
import java.util.Map;

/**
 * Immutable view of sync state; it is only built through SyncSnapshotBuilder.
 */
public class SyncSnapshot {

    public final boolean authenticated;
    public final ClientStoreManagerService.LastEvent lastEvent;
    public final Map<String, List<String>> headers;
    public final Map<String, List<String>> parameters;
    public final List<String> names;
    public final boolean cached;
    public final int retryCount;
    public final String message;
    public final boolean paused;

    /**
     * Maps and lists are stored by reference, so changing the builder's collections after build
     * also changes the snapshot.
     */
    private SyncSnapshot(SyncSnapshotBuilder builder) {
        authenticated = builder.authenticated;
        lastEvent = builder.lastEvent;
        headers = builder.headers;
        parameters = builder.parameters;
        names = builder.names;
        cached = builder.cached;
        retryCount = builder.retryCount;
        message = builder.message;
        paused = builder.paused;
    }


    /**
     * Unset fields keep Java defaults: false, 0 and null.
     */
    public static class SyncSnapshotBuilder {
        private boolean authenticated;
        private ClientStoreManagerService.LastEvent lastEvent;
        private Map<String, List<String>> headers;
        private Map<String, List<String>> parameters;
        private List<String> names;
        private boolean cached;
        private int retryCount;
        private String message;
        private boolean paused;

        public SyncSnapshot build() {
            return new SyncSnapshot(this);
        }

        public SyncSnapshotBuilder setParameters(Map<String, List<String>> newParameters) {
            parameters = newParameters;
            return this;
        }

        public SyncSnapshotBuilder setLastEvent(ClientStoreManagerService.LastEvent newLastEvent) {
            lastEvent = newLastEvent;
            return this;
        }

        /**
         * Unlike the other setters this returns void, so it cannot be chained.
         */
        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public SyncSnapshotBuilder setAuthenticated(boolean newAuthenticated) {
            authenticated = newAuthenticated;
            return this;
        }

        public SyncSnapshotBuilder setRetryCount(int newRetryCount) {
            retryCount = newRetryCount;
            return this;
        }

        public SyncSnapshotBuilder setMessage(String newMessage) {
            message = newMessage;
            return this;
        }

        public SyncSnapshotBuilder setNames(List<String> newNames) {
            names = newNames;
            return this;
        }

        public SyncSnapshotBuilder setHeaders(Map<String, List<String>> newHeaders) {
            headers = newHeaders;
            return this;
        }

        public SyncSnapshotBuilder setCached(boolean newCached) {
            cached = newCached;
            return this;
        }
    }
}
