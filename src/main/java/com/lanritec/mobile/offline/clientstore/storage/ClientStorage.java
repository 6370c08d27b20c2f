/*
 * Declares the storage operations the offline client store relies on. These cover the queue of
 * actions and their forwarding, file uploads and their status, synchronized items and query
 * tables, sync status and checkpoints, installation and initialization state, and raw table
 * access. Most methods declare the checked StorageException. Some accessors, setters and counters
 * declare no checked exception, and the row query and table-size methods can also raise
 * JSONException.
 */
package com.lanritec.mobile.offline.clientstore.storage;

import android.database.Cursor;

import com.lanritec.mobile.offline.clientstore.InitializationState;
import com.lanritec.mobile.offline.clientstore.changes.ChangeSet;
import com.lanritec.mobile.offline.clientstore.errors.StoreException;
import com.lanritec.mobile.offline.clientstore.control.MessageListener;
import com.lanritec.mobile.offline.clientstore.control.response.QueueNotEmptyException;
import com.lanritec.mobile.offline.clientstore.model.Action;
import com.lanritec.mobile.offline.clientstore.model.QueuedAction;
import com.lanritec.mobile.offline.clientstore.model.Setting;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ActionChunk;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ColumnMapping;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CustomTableMetadata;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.NamePair;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.UploadEntry;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.ReplicationTable;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CUDRecord;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data.ReplicatedQueryTable;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public interface ClientStorage {
    boolean forwardQueuedActions() throws StorageException;

    /**
     * Maps a key to a File and declares no checked exception, unlike most lookups here.
     */
    File getFile(String key);

    List<UploadEntry> getUploadsByStatus(String status) throws StorageException;

    /**
     * Takes a boxed Integer, so null can be passed, while getBatchSize returns a primitive int.
     */
    void setBatchSize(Integer batchSize);

    int[] getForwardedActionIds() throws StorageException;

    List<CustomTableMetadata> listCustomTableMetadata() throws StorageException;

    void saveRecords(ReplicatedQueryTable queryTable, List<CUDRecord> records, int flags) throws StorageException;

    /**
     * Returns the file reference of the item with the given type and handle whose softflag is
     * requestId (on the first run also 0 or 3).
     */
    String getFileReference(String type, String handle, boolean firstRun, int requestId) throws StorageException;

    void removeUpload(String fileReferenceId) throws StorageException;

    void deleteUnforwardedAction(Number actionId) throws StorageException;

    String getOrCreateInstallationId() throws StorageException;

    boolean isReady() throws StorageException;

    /**
     * The three filters are boxed Booleans, so each can also be null; getActions takes the same
     * three filters after its includeData flag.
     */
    long countActions(Boolean isLax, Boolean isSilent, Boolean isNegligible) throws StorageException;

    void saveItem(ActionChunk actionChunk) throws StorageException;

    /**
     * The Boolean filter parameters have the same meaning as in countActions.
     */
    List<QueuedAction> getActions(boolean includeData, Boolean isLax, Boolean isSilent, Boolean isNegligible)
            throws StorageException;

    int getBatchSize();

    void updateSynchronizationId(String syncId, long timestamp) throws StorageException;

    List<String> getSiips() throws StorageException;

    void setSyncComplete(boolean isComplete);

    /**
     * Query parameters travel as a separate list beside the query text, and each result row comes
     * back as a String-keyed map.
     */
    List<Map<String, Object>> queryRows(String query, List<Object> parameters, String itemKey)
            throws StorageException, JSONException;

    int countPendingActions(boolean markDirty, boolean processing) throws StorageException;

    int countForwardableActions();

    List<UploadEntry> getAllUploads() throws StorageException;

    List<String> listItemTypes() throws StorageException;

    ReplicatedQueryTable getQueryTable(String queryTableName, boolean hasNotification) throws StorageException;

    void resetCheckpoint(int limit) throws StorageException;

    /**
     * Returns an Android Cursor, which the caller owns and must close when done.
     */
    Cursor rawQuery(String tableName, String[] columns);

    int addAction(Action action) throws StorageException;

    /**
     * Besides StorageException, resolution can fail with StoreException, as in resolveHandles.
     */
    List<Integer> resolveRecordIds(Map<SynchronizationItem, List<Action>> actions, List<Action> handles)
            throws StorageException, StoreException;

    /**
     * These upload setters, keyed by file reference id, declare no checked exception, unlike
     * removeUpload with the same key.
     */
    void setUploadTransferredBytes(String fileReferenceId, long size);

    List<NamePair> listPendingItems() throws StorageException;

    void failStartedUploads() throws StorageException;

    ColumnMapping getItemData(String type, String handle) throws StorageException;

    void setUploadStartTime(String fileReferenceId, long time);

    void setUploadStatus(String fileReferenceId, String status);

    void pauseStartedUploads() throws StorageException;

    int countUnforwardedActions(boolean processing, boolean includeOutcome) throws StorageException;

    void clearOfflineStorage() throws StorageException;

    void createTemporaryTables() throws StorageException;

    String getItemUrl(String type, String handle, Map<String, Object> data) throws StorageException;

    boolean hasForwardedActions();

    void promoteInstallationRow() throws StorageException;

    TransferInfo getSyncStatus() throws StorageException;

    Setting getOperation(int operationId) throws StorageException;

    void setSyncStatus(TransferInfo transferInfo) throws StorageException;

    void unforwardActions() throws StorageException;

    void deleteForwardedActions() throws StorageException;

    void truncateTable(String table, boolean isAvailable) throws StorageException;

    void rejectSoftTransaction() throws StorageException;

    String getActionUrl(String key) throws StorageException;

    List<Integer> getTableSizes(List<String> tables) throws StorageException, JSONException;

    void deleteAllActions() throws StorageException;

    void setInitializationState(InitializationState initializationState) throws StorageException;

    List<SynchronizationItem> resolveHandles(List<SynchronizationItemKey> records)
            throws StorageException, StoreException;

    /**
     * The caller supplies the actions and a MessageListener along with the item's type and handle.
     */
    void deleteItem(String type, String handle, List<Action> actions,
                                   MessageListener listener) throws StorageException;

    void setSyncCallback(ChangeSet tableChangeSet);

    boolean isQueueEmpty(boolean success) throws StorageException;

    long countItems() throws StorageException;

    /**
     * Takes two JSON arrays plus a start index along with the table name.
     */
    void createPendingTable(String table, JSONArray transactionQueue, JSONArray externalChanges, int start)
            throws StorageException;

    /**
     * Only this method declares QueueNotEmptyException in addition to StorageException.
     */
    void applySoftTransaction() throws QueueNotEmptyException, StorageException;

    InitializationState getInitializationState() throws StorageException;

    List<SynchronizationItemStats> listItemSizes() throws StorageException;

    void insertSearchConfiguration(ReplicationTable replicationTable) throws StorageException;

    /**
     * Returns a boxed Integer rather than an int.
     */
    Integer removeOrphanFiles() throws StorageException;
}
