/*
 * Coordinates offline synchronization and access to the local client store. Callers configure the
 * sync endpoint, start and stop runs, and read or change stored items and queued actions through
 * storage. startSync builds a ChangeSet from the item types, registers it with storage, configures
 * the sync controller and starts it. The controller reports back through SyncEventHandler, which
 * releases the wake lock, records lastError and lastEvent, and notifies listeners and the
 * EventBus. Those two fields are written under the object lock and are read by buildStatus into a
 * SyncSnapshot. Storage failures reach callers as ClientStoreException carrying ErrorCode
 * ordinals.
 */
package com.lanritec.mobile.offline.clientstore;

import android.database.Cursor;
import android.text.TextUtils;

import com.lanritec.mobile.offline.clientstore.analytics.ClientStoreErrorReporter;
import com.lanritec.mobile.offline.clientstore.control.BinaryServiceConfig;
import com.lanritec.mobile.offline.clientstore.control.ClientStoreEventListener;
import com.lanritec.mobile.offline.clientstore.control.MessageListener;
import com.lanritec.mobile.offline.clientstore.control.Status;
import com.lanritec.mobile.offline.clientstore.control.SynchronizationConfig;
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressPhase;
import com.lanritec.mobile.offline.clientstore.changes.ChangeSet;
import com.lanritec.mobile.offline.clientstore.errors.StoreException;
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.documentstore.ClientStoreDocumentStore;
import com.lanritec.mobile.offline.clientstore.net.LogOffHandler;
import com.lanritec.mobile.offline.clientstore.model.Action;
import com.lanritec.mobile.offline.clientstore.model.QueuedAction;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItem;
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItemKey;
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItemStats;
import com.lanritec.mobileclient.sdk.log.Logger;
import com.lanritec.mobileclient.sdk.documents.store.DocumentStoreCoordinator;
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener;
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession;
import com.lanritec.mobileclient.sdk.utils.EventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ClientStoreManagerService {

    /**
     * Sync endpoint; null means "not configured". ensureConfigured tests it, and configure resets
     * it to null when the URL does not parse.
     */
    String triggerUrl;
    /**
     * Taken from the configuration's URL params and passed as the third argument of
     * SynchronizationConfig on each start.
     */
    Map<String, String> requestHeaders;
    /**
     * Holds the configuration's upload URL value; it becomes the first argument of
     * BinaryServiceConfig.
     */
    private String clientId;
    /**
     * Holds the configuration's logoff URL; purgeExpiredItems passes it to LogOffHandler.logOff on
     * logout.
     */
    private String appId;
    /**
     * This and the next four fields are filled by ClientStoreHolder injection in the constructor,
     * before any other use.
     */
    com.lanritec.mobile.offline.clientstore.storage.ClientStorage storage;
    com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore configStore;
    com.lanritec.mobile.offline.clientstore.control.SynchController syncController;
    /**
     * Holds a wake lock from a successful start until SyncEventHandler sees an error, a finish or
     * a cancel.
     */
    com.lanritec.mobile.offline.clientstore.control.WakeLockManager stateTracker;
    com.lanritec.mobile.offline.clientstore.control.background.BackgroundSyncScheduler backgroundScheduler;
    /**
     * Non-null means the last result failed; buildStatus then marks the snapshot as failed,
     * whatever lastEvent says.
     */
    private SyncError lastError;
    private LastEvent lastEvent;
    /**
     * ChangeSet of the most recent start; its counts reach a snapshot only while lastEvent is
     * SUCCEEDED.
     */
    private ChangeSet syncSet;
    /**
     * Non-null once bindSession has registered a listener; it stops any later registration.
     */
    private AuthenticationListener authenticationListener;
    /**
     * Merged with supportedTypes in collectItemTypes; the shown code does not otherwise change it.
     */
    private Set<String> selectedTypes;
    /**
     * Persisted through configStore: loaded in the constructor and written back by addItemType.
     */
    private List<String> supportedTypes;
    /**
     * Guarded by its own monitor rather than by the object lock, so listener changes do not wait
     * on a running synchronized method.
     */
    private final List<ClientStoreListener> listeners;

    /**
     * Builds the union of both type collections, so duplicates collapse. For example, supported
     * [a, b] and selected {b, c} give three types in unspecified HashSet order.
     */
    private String[] collectItemTypes() {
        Set<String> types = new HashSet();
        if (this.supportedTypes != null) {
            types.addAll(this.supportedTypes);
        }

        types.addAll(this.selectedTypes);
        return (String[])types.toArray(new String[0]);
    }

    /**
     * "running" means the controller status is anything but IDLE. Change-set details are added
     * only after a SUCCEEDED event with a syncSet present, while error fields depend only on
     * lastError. Every shown caller passes false.
     */
    private synchronized SyncSnapshot buildStatus(boolean withoutLastEvent) {
        SyncSnapshot.SyncSnapshotBuilder builder = new SyncSnapshot.SyncSnapshotBuilder();
        builder.setRunning(this.syncController.getStatus() != Status.IDLE);
        if (!withoutLastEvent) {
            builder.setLastEvent(this.lastEvent);
            if (this.lastEvent == LastEvent.SUCCEEDED && this.syncSet != null) {
                builder.setUpserts(this.syncSet.getUpserts());
                builder.setDeletes(this.syncSet.getDeletes());
                builder.setChangedTables(this.syncSet.getNames());
                builder.setComplete(this.syncSet.isComplete());
            }
        }

        if (this.lastError != null) {
            builder.setFailed(true);
            // errorCode carries the ErrorCode ordinal, so reordering ErrorCode changes
            // this value.
            builder.setErrorCode(this.lastError.code.ordinal());
            builder.setMessage(this.lastError.message);
        }

        return builder.build();
    }

    /**
     * Writes both fields under one lock, so buildStatus never sees a new error paired with an old
     * event.
     */
    private synchronized void setLastResult(SyncError error, LastEvent event) {
        this.lastError = error;
        this.lastEvent = event;
    }

    /**
     * Called once from the constructor. It registers the fallback document store when that is
     * enabled, then routes every controller event to SyncEventHandler.
     */
    private void registerHandlers() {
        if (ClientStoreBasedWebAppProvider.Companion.getFallbackEnabled()) {
            DocumentStoreCoordinator.INSTANCE.registerStore(new ClientStoreDocumentStore());
        }

        this.syncController.setListener(new SyncEventHandler());
        // SUCCEEDED is the starting state, and syncSet is still null here, so a status built
        // before the first sync carries no change-set details.
        this.lastEvent = LastEvent.SUCCEEDED;
    }

    /**
     * Configures lazily from the ClientStoreManager companion values the first time, then reports
     * whether a usable trigger URL exists. On false it has already recorded a FAILED status and
     * notified listeners, so callers only need to return.
     */
    private synchronized boolean ensureConfigured() {
        if (this.triggerUrl == null) {
            ClientStoreManager.Companion manager = ClientStoreManager.Companion;
            this.configure(new ClientStoreConfiguration(manager.getServerHttpUrl(), manager.getUrlParams(), manager.getServerUrl()));
            // Runs after configure even when configure rejected the URL, so the initialized flag
            // is set either way.
            manager.flushAnalytics();
            manager.setInitializedFlag(true);
        }

        if (this.triggerUrl == null) {
            // Replaces the error only when it is not already NOT_CONFIGURED. This keeps the more
            // specific message that configure wrote for a null or unparsable configuration.
            if (this.lastError == null || this.lastError.code != ErrorCode.NOT_CONFIGURED) {
                this.lastError = new SyncError(ErrorCode.NOT_CONFIGURED, "ClientStore synchronization not configured. Not all attributes set.");
            }

            this.lastEvent = LastEvent.FAILED;
            this.notifyStatusChanged();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cleanup failure is only logged, so configure continues and can still accept the new
     * settings.
     */
    private void removeOrphanFiles() {
        try {
            int removedCount = this.storage.removeOrphanFiles();
            Logger.info("CSManagerService", removedCount + " orphan files were removed");
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Could not check for orphan files: ", exception);
        }

    }

    /**
     * Called from the logout callback with the configured appId.
     */
    private void purgeExpiredItems() {
        (new LogOffHandler()).logOff(this.appId);
    }

    /**
     * Publishes the current snapshot to the EventBus and then to each listener through
     * onSucceeded(false, ...), including for failures. The copy lets a listener add or remove
     * listeners during its callback on the same thread without a ConcurrentModificationException,
     * because the monitor is reentrant.
     */
    private void notifyStatusChanged() {
        SyncSnapshot snapshot = this.buildStatus(false);
        EventBus.INSTANCE.dispatch(new StatusHolder(snapshot));
        synchronized(this.listeners) {
            List snapshotListeners = new ArrayList(this.listeners.size());
            snapshotListeners.addAll(this.listeners);
            Iterator iterator = snapshotListeners.iterator();

            while(iterator.hasNext()) {
                ClientStoreListener listener = (ClientStoreListener)iterator.next();
                listener.onSucceeded(false, snapshot);
            }

        }
    }

    /**
     * Calls onStarted on each listener; used after actions or items are written.
     */
    private void notifyItemsChanged() {
        synchronized(this.listeners) {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                ClientStoreListener listener = (ClientStoreListener)iterator.next();
                listener.onStarted();
            }

        }
    }

    /**
     * Calls onStopped on each listener; used after a queued action is removed.
     */
    private void notifyActionRemoved() {
        synchronized(this.listeners) {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                ClientStoreListener listener = (ClientStoreListener)iterator.next();
                listener.onStopped();
            }

        }
    }

    /**
     * Calls onFailed on each listener; used after the action queue is cleared.
     */
    private void notifyQueueCleared() {
        synchronized(this.listeners) {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                ClientStoreListener listener = (ClientStoreListener)iterator.next();
                listener.onFailed();
            }

        }
    }

    /**
     * Forwards the phase's numeric value to each listener. Only RESPONSE_INCOMING also sets
     * lastEvent and posts a snapshot, and that snapshot goes to the EventBus alone, not to the
     * listeners.
     */
    private void notifyProgress(double progress, ProgressPhase phase) {
        synchronized(this.listeners) {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                ClientStoreListener listener = (ClientStoreListener)iterator.next();
                listener.onProgress(progress, phase.getValue());
            }
        }

        if (phase == ProgressPhase.RESPONSE_INCOMING) {
            this.lastEvent = LastEvent.SERVER_RESPONSE_RECEIVED;
            EventBus.INSTANCE.dispatch(new StatusHolder(this.buildStatus(false)));
        }

    }

    /**
     * This and the storage wrappers that follow share one pattern: a StorageException is logged
     * and rethrown as ClientStoreException with the CLIENT_DB_FAILURE ordinal and the original as
     * its cause.
     */
    public List<SynchronizationItemStats> getStorageItems() throws ClientStoreException {
        try {
            return this.storage.listItemSizes();
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get offline storage items stats", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    public List<String> getItemTypes() throws ClientStoreException {
        try {
            return this.storage.listItemTypes();
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get item types", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    public String getItemUrl(String type, String id, Map<String, Object> content) throws ClientStoreException {
        try {
            return this.storage.getItemUrl(type, id, content);
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get item Url", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    /**
     * Declares no checked exceptions, yet sneakyThrow lets the ClientStoreException escape
     * unchanged, so callers can receive a checked exception that is not in the signature.
     */
    public List<SynchronizationItem> getItems(List<SynchronizationItemKey> keys) {
        try {
            try {
                return this.storage.resolveHandles(keys);
            } catch (StorageException exception) {
                Logger.error("CSManagerService", "Failed to get items", exception);
                throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
            } catch (StoreException exception) {
                Logger.error("CSManagerService", "Failed to get items, binary file localize problem.", exception);
                throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public long getOfflineStorageSize() throws ClientStoreException {
        try {
            return this.storage.countItems();
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get offline storage size", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    /**
     * Same undeclared-exception pattern as getItems; each Boolean filter is passed through to
     * storage untouched.
     */
    public long countQueuedActions(Boolean isLax, Boolean isSilent, Boolean isNegligible) {
        try {
            try {
                return this.storage.countActions(isLax, isSilent, isNegligible);
            } catch (StorageException exception) {
                Logger.error("CSManagerService", "Failed to count queued actions", exception);
                throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public synchronized SyncSnapshot getStatus() {
        return this.buildStatus(false);
    }

    /**
     * A storage failure is reported as "not ready" instead of being thrown.
     */
    public boolean isReady() {
        try {
            return this.storage.isReady();
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to examine whether client store is ready", exception);
            return false;
        }
    }

    public List<QueuedAction> getQueuedActions(boolean includeData, Boolean isLax, Boolean isSilent, Boolean isNegligible) throws ClientStoreException {
        try {
            return this.storage.getActions(includeData, isLax, isSilent, isNegligible);
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get queued actions list", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    /**
     * Listeners hear onStopped only after a successful delete; on failure the caller gets a fixed
     * message rather than the storage message.
     */
    public synchronized void removeAction(Number actionId) throws ClientStoreException {
        try {
            this.storage.deleteUnforwardedAction(actionId);
            this.notifyActionRemoved();
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to remove action from the queue due to DB error.", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), "Failed to remove action from the queue due to DB error.", exception);
        }
    }

    public void removeListener(ClientStoreListener listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
        }

    }

    /**
     * Returns the storage Cursor directly, with no exception wrapping; closing it is left to the
     * caller.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        return this.storage.rawQuery(sql, selectionArgs);
    }

    public List<Map<String, Object>> executeQuery(String sql, List<Object> parameters, String tableName) throws ClientStoreException, JSONException {
        try {
            return this.storage.queryRows(sql, parameters, tableName);
        } catch (StorageException exception) {
            // Puts the SQL and the comma-joined parameters into the message, for example "Unable
            // to execute query: SELECT ... with parameters: 1, x".
            String message = "Unable to execute query: " + sql + " with parameters: " + TextUtils.join(", ", parameters);
            Logger.error("CSManagerService", message, exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), message, exception);
        }
    }

    /**
     * Accepts positive sizes or -1, and stores -1 as 0. For example, 50 stores 50, -1 stores 0,
     * and both 0 and -5 throw INTERNAL. A null size throws NullPointerException when it is unboxed
     * for the first comparison.
     */
    public synchronized void setBatchSize(Integer size) throws ClientStoreException {
        if (size == 0) {
            throw new ClientStoreException(ErrorCode.INTERNAL.ordinal(), "Value cannot be equals 0.");
        } else {
            if (size < 0) {
                if (size < -1) {
                    throw new ClientStoreException(ErrorCode.INTERNAL.ordinal(), "Value cannot be less than (-1).");
                }

                // -1 is stored as 0
                size = 0;
            }

            this.storage.setBatchSize(size);
        }
    }

    /**
     * Start order matters: syncSet and the storage callback are set before the controller starts,
     * so changes from this run land in the new ChangeSet that buildStatus will read on success.
     */
    public synchronized void startSync(boolean silent) {
        Logger.info("CSManagerService", "ClientStore synchronization start request.");
        if (this.syncController.getStatus() != Status.IDLE) {
            // A start request during a run is reported as an ALREADY_STARTED failure and does not
            // disturb the running sync.
            this.setLastResult(new SyncError(ErrorCode.ALREADY_STARTED, "ClientStore synchronization is already running."), LastEvent.FAILED);
            this.notifyStatusChanged();
        } else {
            if (this.ensureConfigured()) {
                Logger.info("CSManagerService", "Starting synchronization.");
                // Released by SyncEventHandler in onError, onFinished and onCancelled.
                this.stateTracker.acquireWakeLock();
                String[] itemTypes = this.collectItemTypes();
                ChangeSet changeSet = new ChangeSet(itemTypes);
                this.syncSet = changeSet;
                this.storage.setSyncCallback(changeSet);
                // Read from configStore on each start and shared by both the sync config and the
                // binary handler config.
                int protocolVersion = this.configStore.getClientProtocolVersion();
                this.syncController.setConfig(new SynchronizationConfig(this.triggerUrl, protocolVersion, this.requestHeaders));
                BinaryServiceConfig binaryConfig = new BinaryServiceConfig(this.clientId, protocolVersion, false);
                this.syncController.setHandler(binaryConfig);
                this.syncController.start();
                // Silent starts, such as the restart after a cancel, leave the last result and
                // listeners untouched; a start that failed at once has already reported FAILED.
                if (!silent && this.syncController.getStatus() != Status.IDLE) {
                    this.setLastResult((SyncError)null, LastEvent.STARTED);
                    this.notifyStatusChanged();
                    this.notifyProgress(0.0D, ProgressPhase.NO_CHANGE);
                }
            }

        }
    }

    /**
     * Goes through ensureConfigured first, so a stop on an unconfigured service records
     * NOT_CONFIGURED and publishes FAILED. STOPPED is recorded only when a run was actually
     * active.
     */
    public synchronized void stopSync() {
        if (this.ensureConfigured()) {
            Logger.info("CSManagerService", "ClientStore synchronization stop/pause requested.");
            if (this.syncController.getStatus() != Status.IDLE) {
                this.syncController.stop();
                this.setLastResult((SyncError)null, LastEvent.STOPPED);
                this.notifyStatusChanged();
            } else {
                Logger.info("CSManagerService", "ClientStore synchronization is not running.");
            }

        }
    }

    public List<Integer> writeItems(Map<SynchronizationItem, List<Action>> items, List<Action> actions) throws ClientStoreException {
        try {
            // The ids come from storage; the loops below only work out how many change
            // notifications to send.
            List<Integer> ids = this.storage.resolveRecordIds(items, actions);
            // Counts the top-level actions plus every per-item action list, then fires onStarted
            // once per action. For example, 2 actions and items with 1 and 3 actions give 6 calls.
            // actions must not be null, because its size is read after the write.
            int actionCount = actions.size();

            for (List<Action> itemActions : items.values()) {
                actionCount += itemActions.size();
            }

            for (int index = 0; index < actionCount; ++index) {
                this.notifyItemsChanged();
            }

            return ids;
        } catch (StorageException | StoreException exception) {
            Logger.error("CSManagerService", "Failed to write items", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    /**
     * Returns the storage-assigned id; like getItems, it lets a wrapped storage failure escape
     * undeclared.
     */
    public synchronized int addAction(Action action) {
        try {
            try {
                int actionId = this.storage.addAction(action);
                this.notifyItemsChanged();
                return actionId;
            } catch (StorageException exception) {
                Logger.error("CSManagerService", "Unable to add Action to the queue. ", exception);
                throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), "Failed to add action to the queue due to DB error. " + exception.getMessage(), exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void addListener(ClientStoreListener listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
        }

    }

    /**
     * A repeated type is ignored. A new type persists the whole list at once, and the next
     * startSync includes it through collectItemTypes.
     */
    public synchronized void addItemType(String itemType) {
        if (!this.supportedTypes.contains(itemType)) {
            this.supportedTypes.add(itemType);
            this.configStore.setReportedTypesForChange(this.supportedTypes);
        }

    }

    /**
     * Only the first call registers a listener; later calls ignore their argument, even null,
     * because the null check runs only on that first path. Returns this so the call can be
     * chained.
     */
    public synchronized ClientStoreManagerService bindSession(AuthenticationSession session) {
        if (this.authenticationListener == null) {
            if (session == null) {
                throw new IllegalArgumentException("Authentication session can't be null");
            }

            AuthenticationListener listener = new AuthenticationListener() {
                @Override
                public void onFailure(AuthenticationSession authSession, Throwable error) {
                }

                @Override
                public void onRefreshFailed(AuthenticationSession authSession) {
                    // A failed token refresh pauses synchronization through the normal stop path,
                    // which notifies listeners.
                    ClientStoreManagerService.this.stopSync();
                }

                @Override
                public void onLogout(AuthenticationSession authSession) {
                    // Logout stops the controller directly instead of calling stopSync, so no
                    // STOPPED status is published. The result is reset to NONE with no
                    // notification before logOff runs.
                    if (ClientStoreManagerService.this.syncController.getStatus() != Status.IDLE) {
                        ClientStoreManagerService.this.syncController.stop();
                    }

                    ClientStoreManagerService.this.setLastResult((SyncError)null, LastEvent.NONE);
                    ClientStoreManagerService.this.purgeExpiredItems();
                }

                @Override
                public void onAuthenticated(AuthenticationSession authSession) {
                    // A fresh authentication also stops the current run; starting again is left to
                    // callers.
                    ClientStoreManagerService.this.stopSync();
                }
            };
            this.authenticationListener = listener;
            session.addListener(listener);
        }

        return this;
    }

    /**
     * Persists the flag through configStore's file-forwarding state; disabling it also cancels all
     * controller work.
     */
    public synchronized void setAutoSync(boolean enabled) {
        this.configStore.setFileForwardingState(enabled);
        if (!enabled) {
            this.syncController.cancelAll();
        }

    }

    /**
     * Refuses while the controller is in any state other than IDLE; only forwarded actions are
     * deleted, and onFailed tells listeners.
     */
    public synchronized void clearActionQueue() throws ClientStoreException {
        if (this.syncController.getStatus() != Status.IDLE) {
            throw new ClientStoreException(ErrorCode.ALREADY_STARTED.ordinal(), "Action queue cannot be cleared during synchronization");
        } else {
            try {
                this.storage.deleteForwardedActions();
                this.notifyQueueCleared();
            } catch (StorageException exception) {
                Logger.error("CSManagerService", "Failed to clear action queue due to DB error", exception);
                throw new ClientStoreException(ErrorCode.ALREADY_STARTED.ordinal(), "Action queue cannot be cleared during synchronization");
            }
        }
    }

    /**
     * Blocks only during REPLICATING or PREPARING, so other non-idle states still allow clearing.
     * Items are cleared only when countPendingActions(false, true) returns 0; otherwise the
     * INTERNAL error is thrown as is, since it is not a StorageException.
     */
    public synchronized void clearLocalStorage() throws ClientStoreException {
        if (this.syncController.getStatus() == Status.REPLICATING || this.syncController.getStatus() == Status.PREPARING) {
            Logger.debug("CSManagerService", "Local storage cannot be cleared during synchronization");
            throw new ClientStoreException(ErrorCode.ALREADY_STARTED.ordinal(), "Local storage cannot be cleared during synchronization");
        }

        try {
            int pendingCount = this.storage.countPendingActions(false, true);
            if (pendingCount == 0) {
                this.storage.clearOfflineStorage();
            } else {
                throw new ClientStoreException(ErrorCode.INTERNAL.ordinal(), "Cannot clear synchronization items when action queue is not empty.");
            }
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to clear items due to DB error", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage());
        }
    }

    /**
     * Takes the sync URL, URL params, upload URL and logoff URL, then removes orphan files. The
     * sync URL is only parsed with java.net.URL; the server is not contacted. On rejection only
     * triggerUrl is cleared, so the other fields keep their new values. The error is recorded
     * without an event or a notification; ensureConfigured publishes it on the next start or stop.
     */
    public synchronized void configure(ClientStoreConfiguration configuration) {
        Logger.info("CSManagerService", "ClientStore configuration.");
        String problem;
        if (configuration != null) {
            this.triggerUrl = configuration.getSynchronizationUrl();
            this.requestHeaders = configuration.getUrlParams();
            this.clientId = configuration.getUploadUrl();
            this.appId = configuration.getLogoffUrl();
            this.removeOrphanFiles();
            problem = "Provided triggerUrl is not valid. ";

            try {
                new URL(this.triggerUrl);
                problem = null;
            } catch (MalformedURLException exception) {
                // the problem message stays set and clears the configuration below
            }
        } else {
            problem = "The provided configuration object is null. ";
        }

        if (problem != null) {
            this.triggerUrl = null;
            String message = problem + "ClientStore configuration cleared.";
            Logger.warning("CSManagerService", message);
            this.lastError = new SyncError(ErrorCode.NOT_CONFIGURED, message);
        }

    }

    public List<Integer> getCustomTableSizes(List<String> tableNames) throws ClientStoreException, JSONException {
        try {
            return this.storage.getTableSizes(tableNames);
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get custom table sizes", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    /**
     * The handler passes each path that storage reports to the controller's data path. Listeners
     * are notified only when actions were given with the delete.
     */
    public void deleteItem(String type, String id, List<Action> actions) throws ClientStoreException {
        try {
            this.storage.deleteItem(type, id, actions, new ActionRemovalHandler());
            if (actions != null && !actions.isEmpty()) {
                this.notifyItemsChanged();
            }

        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to delete item", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    public String getItemUrlForId(String id) throws ClientStoreException {
        try {
            return this.storage.getActionUrl(id);
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get item Url", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    public File getItemFile(String path) {
        return this.storage.getFile(path);
    }

    public synchronized boolean isAutoSyncEnabled() {
        return this.configStore.getFileForwardingState();
    }

    /**
     * Looks up one key; an empty result gives null rather than an exception, otherwise the first
     * element is returned.
     */
    public SynchronizationItem getItem(String type, String id) throws ClientStoreException {
        try {
            List<SynchronizationItem> items = this.storage.resolveHandles(Collections.singletonList(new SynchronizationItemKey(type, id)));
            if (items.size() == 0) {
                return null;
            } else {
                SynchronizationItem item = items.get(0);
                return item;
            }
        } catch (StorageException exception) {
            Logger.error("CSManagerService", "Failed to get item", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        } catch (StoreException exception) {
            Logger.error("CSManagerService", "Failed to get items, binary file localize problem.", exception);
            throw new ClientStoreException(ErrorCode.CLIENT_DB_FAILURE.ordinal(), exception.getMessage(), exception);
        }
    }

    /**
     * Injection must come first, because configStore is read a few lines below. registerHandlers
     * runs last, so the controller listener is attached only once the type lists exist.
     */
    public ClientStoreManagerService() {
        ClientStoreHolder.getComponent().injectService(this);
        this.listeners = new ArrayList();
        this.selectedTypes = new HashSet();
        this.supportedTypes = new ArrayList();
        List<String> storedTypes = this.configStore.getReportedTypesForChange();

        for(int index = 0; index < storedTypes.size(); ++index) {
            this.supportedTypes.add(storedTypes.get(index));
        }

        this.registerHandlers();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable is thrown unchanged and the
        // method never returns. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }

    public interface SyncListener {
        void onChanged();
    }

    /**
     * The most recent lifecycle event. NONE is set on logout, and SERVER_RESPONSE_RECEIVED comes
     * from notifyProgress.
     */
    public static enum LastEvent {
        NONE,
        STARTED,
        STOPPED,
        SUCCEEDED,
        FAILED,
        SERVER_RESPONSE_RECEIVED;
    }

    /**
     * Immutable error record; snapshots and exceptions expose only its code's ordinal and its
     * message.
     */
    public static class SyncError {
        public final ErrorCode code;
        public final String message;

        SyncError(ErrorCode code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Passed to storage.deleteItem; it turns each reported path into a controller data-path
     * update.
     */
    private class ActionRemovalHandler implements MessageListener {
        @Override
        public void onMessage(String path) {
            ClientStoreManagerService.this.syncController.setDataPath(path);
        }
    }

    /**
     * Receives the controller callbacks. Each terminal callback releases the wake lock before
     * anything else.
     */
    private class SyncEventHandler implements ClientStoreEventListener {
        @Override
        public void onError(ErrorCode code, String message) {
            ClientStoreManagerService.this.stateTracker.releaseWakeLock();
            Logger.error("CSManagerService", "ClientStore synchronization failure: ErrorCode [" + code.toString() + "], Message: " + message);
            // The failure is recorded only through this callback, so whether and when listeners
            // see FAILED is decided by ClientStoreErrorReporter.
            ClientStoreErrorReporter.INSTANCE.reportError(code, message, ClientStoreManagerService.this.syncController, () -> {
                this.handleFailure(code, message);
            });
            // The scheduler decides from the code whether the failure should be retried as
            // background work.
            if (ClientStoreManagerService.this.backgroundScheduler.shouldDeferOnNetworkFailure(code)) {
                Logger.debug("CSManagerService", "Scheduling background synchronization work.");
                ClientStoreManagerService.this.backgroundScheduler.scheduleSync();
            }

        }

        private void handleFailure(ErrorCode code, String message) {
            ClientStoreManagerService.this.setLastResult(new ClientStoreManagerService.SyncError(code, message), ClientStoreManagerService.LastEvent.FAILED);
            ClientStoreManagerService.this.notifyStatusChanged();
        }

        @Override
        public void onFinished() {
            ClientStoreManagerService.this.stateTracker.releaseWakeLock();
            Logger.info("CSManagerService", "ClientStore synchronization completed successfully.");
            ClientStoreManagerService.this.setLastResult((ClientStoreManagerService.SyncError)null, ClientStoreManagerService.LastEvent.SUCCEEDED);
            ClientStoreManagerService.this.notifyStatusChanged();
        }

        @Override
        public void onProgress(double progress, ProgressPhase phase) {
            ClientStoreManagerService.this.notifyProgress(progress, phase);
        }

        /**
         * A cancelled run is restarted with silent set, so the last result and the listeners stay
         * untouched. startSync is synchronized, so this call waits for the service lock.
         */
        @Override
        public void onCancelled() {
            ClientStoreManagerService.this.stateTracker.releaseWakeLock();
            ClientStoreManagerService.this.startSync(true);
        }
    }
}
