/*
 * Implements client storage over a SQLite database reached through injected stores and a database
 * provider. It queues actions and marks them forwarded in batches, tracks file uploads, and stores
 * offline items with their file references. It stages synchronization data that
 * applySoftTransaction later commits or rejectSoftTransaction discards. Most public methods wrap
 * one unit of work in a transaction, either directly with
 * beginTransaction/setTransactionSuccessful/endTransaction or through
 * databaseStore.runInTransaction, and turn failures into StorageException.
 * ClientStoreSettings.isEnabled() chooses between two staging modes: copying item rows into
 * temporary tables, or keeping pending rows in place under softflag values. The batch size and the
 * optional ChangeSet callback are instance state shared across calls.
 */
package com.lanritec.mobile.offline.clientstore.storage;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.lanritec.mobile.offline.clientstore.IdGenerator;
import com.lanritec.mobile.offline.clientstore.InitializationState;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.errors.StoreException;
import com.lanritec.mobile.offline.clientstore.changes.ChangeSet;
import com.lanritec.mobile.offline.clientstore.control.ClientStoreSettings;
import com.lanritec.mobile.offline.clientstore.control.MessageListener;
import com.lanritec.mobile.offline.clientstore.control.TableDefinition;
import com.lanritec.mobile.offline.clientstore.control.response.QueueNotEmptyException;
import com.lanritec.mobile.offline.clientstore.documentstore.ClientStoreDocumentStore;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ActionChunk;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CUDRecord;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ColumnMapping;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CustomTableMetadata;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.NamePair;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ReplicatorException;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.UploadEntry;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.ReplicationTable;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data.ReplicatedQueryTable;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema.CreateIndexSql;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema.CreateTableSql;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema.CreateViewSql;
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.model.Action;
import com.lanritec.mobile.offline.clientstore.model.QueuedAction;
import com.lanritec.mobile.offline.clientstore.model.Setting;
import com.lanritec.mobile.offline.clientstore.storage.dao.Command;
import com.lanritec.mobile.offline.clientstore.storage.dao.FileReferenceStore;
import com.lanritec.mobile.offline.clientstore.storage.dao.OfflineStorageDao;
import com.lanritec.mobile.offline.clientstore.storage.dao.QueueStore;
import com.lanritec.mobile.offline.clientstore.storage.dao.ReplicatedTableDao;
import com.lanritec.mobile.offline.clientstore.storage.dao.SearchIndexDao;
import com.lanritec.mobile.offline.clientstore.storage.dao.StoreRegistry;
import com.lanritec.mobile.offline.clientstore.storage.database.Database;
import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All four injected fields are filled by the constructor through ClientStoreHolder, so none of
 * them may be used before construction finishes.
 */
public class BaseStorageService implements ClientStorage {

    private static final String TAG = "BaseStorageService";

    @Inject
    DatabaseStore databaseStore;

    @Inject
    ClientStoreFiles files;

    @Inject
    DatabaseProvider databaseProvider;

    @Inject
    SettingsStore settingsStore;

    /**
     * Optional listener set through setSyncCallback; every use in this class checks it for null
     * first, so a service with no callback skips all change reporting.
     */
    private ChangeSet syncCallback;

    /**
     * Upper bound for the number of queue rows forwardQueuedActions marks per call; the default 0
     * and any negative value produce no LIMIT clause.
     */
    private int queryLimit;

    @SneakyThrows
    private void executeTransaction(final String sql, final Object[] values) {
        // Wraps a single statement in its own transaction; endTransaction in finally rolls back
        // whenever setTransactionSuccessful was not reached.
        try {
            databaseProvider.getDatabase().beginTransaction();
            executeStatement(sql, values, 103);
            databaseProvider.getDatabase().setTransactionSuccessful();

        } catch (Exception e) {
            // The statement and its arguments are logged before rethrowing so the failing upload
            // update can be identified.
            Logger.error(TAG, String.format("Transaction for query: %s " +
                    "with arguments: %s failed", sql, Arrays.toString(values)));
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    /**
     * Splits file references by the softflag of the offline_storage rows that own them: one set
     * for softflags 1 and 3, one for softflag 2. With forUpserts true it returns files referenced
     * only by softflag 2 rows; otherwise files referenced only by 1 or 3 rows. Example: 1/3 rows
     * reference {a,b} and 2 rows reference {b,c}; true gives {c}, false gives {a}. A file present
     * in both sets is never returned.
     */
    private Collection<String> diffFileReferences(final Database database, final boolean forUpserts) {
        final Set<String> upserts = collectReferencedFiles(database, new String[]{
                String.valueOf(1),
                String.valueOf(3)});
        final Set<String> deletes = collectReferencedFiles(database, new String[]{String.valueOf(2)});

        if (forUpserts) {
            deletes.removeAll(upserts);
            return deletes;
        }

        upserts.removeAll(deletes);
        return upserts;
    }

    /**
     * Converts query arguments to the String[] that rawQuery binds. Only null, String and
     * BigDecimal are accepted; any other type throws IllegalArgumentException. Example: [null,
     * "x", new BigDecimal("2.50")] becomes {null, "x", "2.50"}. A null or empty list yields an
     * empty array.
     */
    private static String[] toBindArgs(final List<Object> arguments) {
        String[] bindArgs;

        // Index into bindArgs; it advances once per argument, including null ones, so positions
        // stay aligned with the placeholders.
        int i = 0;
        if (arguments == null || arguments.isEmpty()) {
            bindArgs = new String[0];
        } else {
            bindArgs = new String[arguments.size()];
            for (Object object : arguments) {
                if (object == null) {
                    bindArgs[i] = null;
                } else if (object instanceof String) {
                    bindArgs[i] = (String) object;
                } else if (object instanceof BigDecimal) {
                    bindArgs[i] = object.toString();
                } else {
                    throw new IllegalArgumentException(
                            "Could not bind argument: " + object);
                }
                i++;
            }
        }
        return bindArgs;
    }

    /**
     * Builds a comma-separated text of the values for log messages only; for example {1, "a",
     * null} becomes "1, a, null". Each element is appended with String.valueOf semantics, so nulls
     * print as "null".
     */
    private String joinValues(final Object[] values) {

        StringBuilder string = new StringBuilder();
        boolean first = true;

        for (final Object value : values) {
            if (!first) {
                string.append(", ");
            }
            string.append(value);
            first = false;
        }
        return string.toString();
    }

    /**
     * Appends every handle of the given type whose offline_storage softflag matches the requested
     * mode: isComplete selects softflag 0 and takes precedence over isUpserts, isUpserts selects
     * 2, and otherwise 1 is used. Results are added to the caller's collection, so repeated calls
     * accumulate.
     */
    private void collectHandles(final Collection<String> handleList, final Database database,
                                final String type, final boolean isComplete, final boolean isUpserts) {

        String statement;
        if (isComplete) {
            statement = "SELECT handle FROM offline_storage WHERE softflag = 0 AND type = ?";
        } else if (isUpserts) {
            statement = "SELECT handle FROM offline_storage WHERE softflag = 2 AND type = ?";
        } else {
            statement = "SELECT handle FROM offline_storage WHERE softflag = 1 AND type = ?";
        }

        CursorWrapper cursor = null;
        try {
            cursor = new CursorWrapper(database.rawQuery(statement, new String[]{type}));

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    handleList.add(cursor.getString(cursor.getColumnIndex("handle")));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * One "?" is generated per requested softflag, so a two-element array yields "IN (?,?)" and
     * the values are bound rather than concatenated.
     */
    private Set<String> collectReferencedFiles(final Database database, final String[] softflags) {
        final Set<String> referencedFiles = new HashSet<>();

        CursorWrapper cursor = null;
        try {
            final String count = TextUtils.join(",", Collections.nCopies(softflags.length, "?"));
            // The LEFT JOIN keeps offline_storage rows that have no referenced file; their
            // fileReference is NULL and is filtered out below, so the result holds only real file
            // ids, without duplicates because it is a Set.
            final String sqlQuery = String.format("SELECT offline_storage_referenced_files.%1$s FROM offline_storage " +
                            "LEFT JOIN offline_storage_referenced_files ON " +
                            "(offline_storage.type = offline_storage_referenced_files.offlineStorageType " +
                            "AND offline_storage.handle = offline_storage_referenced_files.offlineStorageHandle " +
                            "AND offline_storage.softflag = offline_storage_referenced_files.offlineStorageSoftflag) " +
                            "WHERE " +
                            " offline_storage.softflag IN (" +
                            count +
                            ");",
                    "fileReference");

            cursor = new CursorWrapper(database.rawQuery(sqlQuery, softflags));

            if (cursor.moveToFirst()) {

                while (!cursor.isAfterLast()) {
                    final String fileId = cursor.getString(cursor.getColumnIndex("fileReference"));
                    if (fileId != null) {
                        referencedFiles.add(fileId);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return referencedFiles;
    }

    /**
     * Runs a count query and appends filters: when isDirty is false " and isNegligible = 0" is
     * added, and when isLax is false " and isLax = 0". Example: both false on "... where forwarded
     * = 0" gives "... where forwarded = 0 and isNegligible = 0 and isLax = 0". The base statement
     * must already end in a WHERE clause and alias the count as "count".
     */
    private int countRows(final String selectStatement, final boolean isDirty,
                          final boolean isLax) throws StorageException {
        CursorWrapper cursor = null;
        try {
            databaseProvider.getDatabase().beginTransaction();
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(selectStatement + (isDirty ?
                            "" : " and isNegligible = 0") + (isLax ?
                            "" : " and isLax = 0"),
                    null));
            // Stays 0 when the cursor has no first row.
            int countRows = 0;
            if (cursor.moveToFirst()) {
                countRows = cursor.getInt(cursor.getColumnIndex("count"));
            }

            databaseProvider.getDatabase().setTransactionSuccessful();
            return countRows;
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            databaseProvider.getDatabase().endTransaction();
        }
    }

    /**
     * Hands each cursor row to the mapper in order; an empty cursor returns an empty list, never
     * null.
     */
    private static List<Map<String, Object>> readRows(final Cursor cursor, final RowMapper rowMapper)
            throws StorageException, JSONException {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                rows.add(rowMapper.parseRow(cursor));
                cursor.moveToNext();
            }
        }
        return rows;
    }

    /**
     * Runs an uploads query and maps every row through readUploadRecord, so the statement must
     * select the six columns that method reads. Any failure, including a bad column, becomes
     * StorageException.
     */
    private List<UploadEntry> queryUploads(final String statement,
                                           final String[] parameters) throws StorageException {

        List<UploadEntry> records = new ArrayList<>();
        CursorWrapper cursor = null;
        try {

            cursor = new CursorWrapper(databaseProvider.getDatabase()
                    .rawQuery(statement, parameters));

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    records.add(readUploadRecord(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Checks the thread's interrupt flag without clearing it and turns it into an
     * InterruptedException, letting long sync steps stop between statements.
     */
    private void throwIfInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Interrupted transaction.");
        }
    }

    /**
     * Logs key and value arrays only when the driver message mentions UNIQUE, so other failures in
     * saveRecords are logged just by the caller. A ReplicatorException raised while building the
     * message is logged rather than propagated, so the original error still reaches the caller.
     */
    private void logConstraintViolation(final CUDRecord record, final Exception e) {
        final String msg = e.getMessage();
        if (msg != null && msg.contains("UNIQUE")) {
            try {
                ClientStoreSettings.getInstance().isEnabled();
                Logger.error(TAG, "Constraints violated for record keys: [" + joinValues(record.toValueArray()) +
                        "] and values: [" + joinValues(record.finish()) + "]");
            } catch (ReplicatorException ex) {
                Logger.error(TAG, "Could not report error: " + ex);
            }
        }
    }

    /**
     * Applies one change record by deleting any existing row by key and then, only for UPSERT,
     * inserting the record's full values. A delete record therefore runs only the delete step.
     * Either statement is skipped when the table definition does not provide it.
     */
    private void applyCud(final ReplicatedQueryTable schema, final CUDRecord record)
            throws ReplicatorException, StorageException {

        final String deleteStatement = schema.getStatement(ReplicatedQueryTable.Operation.DELETE_RECORD);
        if (deleteStatement != null) {
            executeStatement(deleteStatement, record.toValueArray(), 104);
        }

        if (record.getOperation() == CUDRecord.Operation.UPSERT) {
            final String insertStatement = schema.getStatement(ReplicatedQueryTable.Operation.INSERT_RECORD);
            if (insertStatement != null) {
                executeStatement(insertStatement, record.finish(), 102);
            }
        }
    }

    /**
     * Undoes staged replicated-table changes. It does nothing when no sync info exists. In the
     * non-enabled mode each table's REJECT_SOFT_DELETED and REJECT_SOFT_INSERTED statements run in
     * that order; in the enabled mode the replica table cleaner discards pending data instead.
     */
    private void rejectSoftTransactions() throws StorageException {
        if (getSyncStatus() == null) {
            return;
        }

        if (!ClientStoreSettings.getInstance().isEnabled()) {
            Collection<ReplicatedQueryTable> tables = databaseStore.getReplicatedTableDao().getAllTables().values();

            for (ReplicatedQueryTable schema : tables) {
                String deleteRequest = schema.getStatement(ReplicatedQueryTable.Operation.REJECT_SOFT_DELETED_TRANSACTION);
                if (deleteRequest != null) {
                    executeStatement(deleteRequest, null, 103);
                }

                String upsertRequest = schema.getStatement(ReplicatedQueryTable.Operation.REJECT_SOFT_INSERTED_TRANSACTION);
                if (upsertRequest != null) {
                    executeStatement(upsertRequest, null, 104);
                }
            }

        } else {
            databaseStore.getReplicaTableCleaner().rejectPending();
        }
    }

    private void deleteFiles(final Collection<String> fileReferences) {
        files.removeFiles(fileReferences);
    }

    /**
     * Finishes sync bookkeeping in three steps, checking for interruption between them so a
     * cancelled sync never leaves a later step applied while the enclosing transaction rolls back.
     */
    private void finishSync() throws StorageException, InterruptedException {
        databaseStore.getSyncInfoStore().resetSyncInfo();
        throwIfInterrupted();
        databaseStore.getSyncInfoStore().deleteSyncInfo(0);
        throwIfInterrupted();
        databaseStore.getSyncInfoStore().updateId(0, 1);
    }

    /**
     * Reports changed handles to the sync callback. It must run before offline_storage softflags
     * are reset in applySoftTransaction, because collectHandles reads those softflags. For each
     * table name in the callback, softflag 2 handles are reported as upserts only on a partial
     * sync, while deletes come from softflag 0 on a complete sync or softflag 1 otherwise. Tables
     * without handles get no map entry.
     */
    private void restoreFileReferences(final Database db) {

        if (syncCallback == null) {
            return;
        }

        final String[] tableNames = syncCallback.getTableNames();
        if (tableNames == null) {
            return;
        }

        Map<String, List<String>> upserts = new HashMap<>();
        Map<String, List<String>> deletes = new HashMap<>();
        for (int i = 0; i < tableNames.length; i++) {

            if (!syncCallback.isComplete()) {
                List<String> handleUpserts = new ArrayList<>();
                collectHandles(handleUpserts, db, tableNames[i], false, true);
                if (!handleUpserts.isEmpty()) {
                    upserts.put(tableNames[i], handleUpserts);
                }
            }

            List<String> handleDeletes = new ArrayList<>();
            collectHandles(handleDeletes, db, tableNames[i], syncCallback.isComplete(), false);
            if (!handleDeletes.isEmpty()) {
                deletes.put(tableNames[i], handleDeletes);
            }
        }

        // Setters are called only with non-empty maps, so a callback keeps whatever it already
        // held when nothing matched.
        if (!syncCallback.isComplete() && upserts.size() > 0) {
            syncCallback.setUpserts(upserts);
        }
        if (deletes.size() > 0) {
            syncCallback.setDeletes(deletes);
        }

        // Runs even when no maps were set, letting the callback reconcile upserts and deletes it
        // holds.
        syncCallback.removeUpsertsFromDeletes();
    }

    /**
     * Stores resume progress for chunked sync. An incomplete item keeps its sequence and records
     * the length, column, table and format of the partial data; a complete item moves on to the
     * next sequence with progress cleared. Example: a complete item with sequence 5 stores
     * sequence 6 and length 0.
     */
    private void writeSyncItem(final ActionChunk syncItem, final StoreRegistry registry)
            throws StorageException {

        if (syncItem.isIncomplete()) {
            registry.getSyncInfoStore().updateProgress(
                    syncItem.getSequence(), syncItem.getLength(),
                    syncItem.getColumn(), syncItem.getTable(), syncItem.getFormat());
        } else {
            registry.getSyncInfoStore().updateProgress(
                    syncItem.getSequence() + 1, 0,
                    null, null, null);
        }
    }

    /**
     * Copies one item's row and file reference into the temporary tables used in enabled mode. The
     * lookup runs first outside the transaction and reads at most one row; the copy runs in its
     * own transaction and writes only when a file reference was found. INSERT OR REPLACE keeps
     * repeated calls for the same item from failing.
     */
    private void copyReferencedFile(final String type, final String handle) throws StorageException {
        String fileReference = null;
        String siip = null;
        CursorWrapper cursor = null;

        // Stays 0 when no row is found, but it is only written out when fileReference is non-null,
        // which needs a found row.
        int softflag = 0;

        try {
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(
                    "SELECT offline_storage.siip, offline_storage.softflag, offline_storage_referenced_files.fileReference " +
                            "FROM offline_storage_referenced_files " +
                            "LEFT JOIN offline_storage ON " +
                            "(offline_storage.type = offline_storage_referenced_files.offlineStorageType " +
                            "AND offline_storage.handle = offline_storage_referenced_files.offlineStorageHandle " +
                            "AND offline_storage.softflag = offline_storage_referenced_files.offlineStorageSoftflag) " +
                            "WHERE offline_storage.type = ? AND offline_storage.handle = ? " +
                            "LIMIT 1",
                    new String[]{type, handle}
            ));

            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    siip = cursor.getString(cursor.getColumnIndex("siip"));
                    softflag = cursor.getInt(cursor.getColumnIndex("softflag"));
                    fileReference = cursor.getString(cursor.getColumnIndex("fileReference"));
                }
            }
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        try {
            databaseProvider.getDatabase().beginTransaction();

            if (fileReference != null) {

                final String[] offlineStorageParams = {type,
                        handle,
                        siip,
                        String.valueOf(softflag)};

                final String[] offlineStorageFilesParams = {type,
                        handle,
                        fileReference,
                        String.valueOf(softflag)};

                executeStatement(
                        "INSERT OR REPLACE INTO offline_storage_temporary (type, handle, siip, softflag) VALUES (?,?,?,?)",
                        offlineStorageParams,
                        102);

                executeStatement(
                        "INSERT OR REPLACE INTO offline_storage_referenced_files_temporary " +
                                "(offlineStorageType, offlineStorageHandle, fileReference, offlineStorageSoftflag) " +
                                "VALUES (?,?,?,?)",
                        offlineStorageFilesParams,
                        102);
            }

            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    /**
     * For each pending table, renames TMP_<name> to SRC_<name> and creates a view called <name>
     * over it using the stored columns. Example: "orders" turns TMP_orders into SRC_orders and
     * creates view orders. The rename must run before the view is created because the view reads
     * from SRC_<name>.
     */
    private void renameTables(final Map<String, ReplicatedQueryTable> tables) throws StorageException {
        try {
            for (final Entry<String, ReplicatedQueryTable> entry : tables.entrySet()) {
                final String name = entry.getKey();
                final  ReplicatedQueryTable table = entry.getValue();
                final String sourceTable = "TMP_" + name;
                final String viewName = "SRC_" + name;
                executeStatement(
                        String.format("ALTER TABLE %s RENAME TO %s",  sourceTable, viewName),
                        null, 105);
                final JSONArray indexes = table.getStore().getColumns();
                final CreateViewSql createViewSql = new CreateViewSql(name, viewName, indexes);
                executeStatement(createViewSql.toSql(), null, 105);
            }

        } catch (JSONException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Called only after an unexpected failure while applying a sync; it returns true when the
     * validator finds duplicate items. A validator failure is logged and treated as no duplicates,
     * so the original error is reported instead.
     */
    private boolean analyzeConflicts() {
        try {
            return SyncResponseValidator.getInstance().hasDuplicateItems(databaseStore);
        } catch (StorageException e) {
            Logger.warning(TAG, "Analyze conflict failed.", e);
        }
        return false;
    }

    /**
     * Finalizes staged schema rows: softflag 1 rows are deleted, then softflag 2 rows become
     * softflag 0. The delete must come first so promoted rows are never removed.
     */
    private void deleteSchemaInfoRows() throws StorageException {
        executeStatement(
                "DELETE FROM schema_info WHERE softflag = 1",
                null, 104);
        executeStatement(
                "UPDATE schema_info SET softflag = 0 WHERE softflag = 2",
                null, 103);
    }

    /**
     * Runs each replicated table's APPLY_SOFT_DELETED and then APPLY_SOFT_UPSERTED statements and
     * adds up the affected row counts. In the non-enabled mode, a table with at least one affected
     * row is reported to the sync callback by name. Interruption is checked before each statement.
     */
    private void applySoftChanges(final boolean isEnabled) throws StorageException, InterruptedException {

        final Map<String, ReplicatedQueryTable> collection = databaseStore.getReplicatedTableDao().getAllTables();
        for (Entry<String, ReplicatedQueryTable> entry : collection.entrySet()) {

            ReplicatedQueryTable schema = entry.getValue();
            long changeCount = 0L;
            throwIfInterrupted();
            String statement = schema.getStatement(ReplicatedQueryTable.Operation.APPLY_SOFT_DELETED);
            if (statement != null) {
                changeCount += executeStatement(statement, null, 104);
            }

            throwIfInterrupted();
            statement = schema.getStatement(ReplicatedQueryTable.Operation.APPLY_SOFT_UPSERTED);
            if (statement != null) {
                changeCount += executeStatement(statement, null, 103);
            }

            if (!isEnabled && syncCallback != null && changeCount > 0) {
                syncCallback.addName(entry.getKey());
            }
        }
    }

    /**
     * Returns whether any upload is still queued. The EXISTS query always returns one row, so the
     * trailing exception is reached only if that row is missing.
     */
    private boolean hasPendingUploads() throws StorageException {
        CursorWrapper cursor = null;

        try {
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(
                    "SELECT exists (SELECT 1 from uploads WHERE status = 'queued') as arePendingUploads",
                    null));

            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                final int columnIndex = cursor.getColumnIndex("arePendingUploads");
                return cursor.getInt(columnIndex) > 0;
            }
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        throw new StorageException("Could not execute proper query for arePendingUploads() method.");
    }

    /**
     * Builds a query that sums the byte length of every column across all rows, counting NULL as
     * 0. Example: table t with columns a and b gives "SELECT
     * SUM(IFNULL(LENGTH(a),0)+IFNULL(LENGTH(b),0)) FROM t". Column and table names are inserted
     * unquoted.
     */
    private String buildSizeQuery(final TableDefinition schema) {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT SUM(");
        for (int i = 0; i < schema.getColumnCount(); i++) {
            final String column = schema.getColumnName(i);
            sb.append("IFNULL(LENGTH(");
            sb.append(column);
            sb.append("),0)");

            if (i < schema.getColumnCount() - 1) {
                sb.append("+");
            }
        }
        sb.append(") FROM ").append(schema.getName());
        return sb.toString();
    }

    /**
     * Appends the summed size from the first result column to the caller's list, adding nothing
     * when the cursor has no row.
     */
    private void collectSize(final Database db, final TableDefinition schema,
                             final List<Integer> sizes) throws StorageException {
        final String queryString = buildSizeQuery(schema);
        CursorWrapper cursor = null;

        try {
            cursor = new CursorWrapper(db.rawQuery(queryString,
                    null));
            if (cursor.moveToFirst()) {
                final int size = cursor.getInt(0);
                sizes.add(size);
            }

        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Creates indexes for each pending table: one index per column array in the stored properties,
     * numbered by position, followed by the index built from the table name alone. JSON parse
     * failures become StorageException.
     */
    private void createTables(final Map<String, ReplicatedQueryTable> tables) throws StorageException {

        try {
            for (final Entry<String, ReplicatedQueryTable> entry : tables.entrySet()) {

                final String name = entry.getKey();
                final ReplicatedQueryTable table = entry.getValue();
                final JSONArray indices = table.getStore().getProperties();
                for (int i = 0; i < indices.length(); i++) {

                    final JSONArray indexColumns = indices.getJSONArray(i);
                    final CreateIndexSql createIndexSql = new CreateIndexSql(name, indexColumns, i);
                    executeStatement(createIndexSql.toSql(), null, 105);
                }
                final String statement = new CreateIndexSql(name).toSql();
                executeStatement(statement, null, 105);
            }
        } catch (JSONException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Reads the six upload columns by name from the current cursor row; the cursor must already be
     * positioned on a row.
     */
    private UploadEntry readUploadRecord(final Cursor cursor) {
        final UploadEntry record = new UploadEntry();
        record.setFileReferenceId(cursor.getString(cursor.getColumnIndex("fileReferenceId")));
        record.setTransferredBytes(cursor.getLong(cursor.getColumnIndex("fileTransferredBytes")));
        record.setTransferStartTime(cursor.getLong(cursor.getColumnIndex("fileTransferStartTime")));
        record.setTransferEndTime(cursor.getLong(cursor.getColumnIndex("fileTransferEndTime")));
        record.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        record.setDetails(cursor.getString(cursor.getColumnIndex("details")));
        return record;
    }

    /**
     * Returns the value from the accessor's execute call, which applySoftChanges sums as a change
     * count.
     */
    private long executeStatement(final String statement, final Object[] parameters, final int action)
            throws StorageException {
        return databaseStore.getAccessor().execute(statement, parameters, action);
    }

    protected void executeRawStatement(final String statement,
                                          final Object[] parameters,
                                          final int action,
                                          final boolean blocking) throws StorageException {
        databaseStore.getAccessor().executeWithResult(statement, parameters, action, blocking);
    }

    /**
     * Injection happens here, so subclasses and callers get a fully wired service as soon as
     * construction returns.
     */
    public BaseStorageService() {
        ClientStoreHolder.getComponent().injectStorage(this);
    }

    @Override
    public boolean forwardQueuedActions() throws StorageException {

        try {
            databaseProvider.getDatabase().beginTransaction();

            if (settingsStore.getFileForwardingState() && hasPendingUploads()) {
                return false;
            }

            // Example: queryLimit 10 appends "LIMIT 10" inside the subquery; 0 leaves it empty so
            // every eligible row is marked.
            final String forwardSql = String.format(
                     "UPDATE queue SET forwarded = 1 WHERE queue.id "
                            + "IN (SELECT queue.id FROM queue"
                            + " LEFT OUTER JOIN queue_referenced_data"
                            + " ON (queue_referenced_data.queueId = queue.id)"
                            + " WHERE queue_referenced_data.fileReferenceId"
                            + " NOT IN (SELECT uploads.fileReferenceId FROM uploads)"
                            + " OR queue_referenced_data.fileReferenceId IS NULL"
                            + " ORDER BY queue.id ASC %1$s)",
                    (queryLimit > 0 ? "LIMIT " + queryLimit : "")
            );

            this.executeStatement(forwardSql, null, 103);
            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
        return true;
    }

    @Override
    public File getFile(final String fileId) {
        return databaseStore.getHelper().localizeFile(fileId);
    }

    @Override
    public List<UploadEntry> getUploadsByStatus(final String status) throws StorageException {
        return queryUploads("SELECT fileReferenceId, fileTransferredBytes," +
                " fileTransferStartTime, fileTransferEndTime," +
                " status, details from uploads WHERE status = ?", new String[]{status});
    }

    /**
     * A null value leaves the previous limit unchanged. Zero or a negative value means no LIMIT in
     * forwardQueuedActions.
     */
    @Override
    public void setBatchSize(final Integer batchSize) {
        if (batchSize != null) {
            this.queryLimit = batchSize;
        }
    }

    @Override
    public int[] getForwardedActionIds() throws StorageException {
        CursorWrapper cursor = null;

        try {
            databaseProvider.getDatabase().beginTransaction();
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(
                    "SELECT id FROM queue WHERE forwarded = 1 ORDER BY id ASC",
                    null));

            final int[] ids = new int[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ids[i++] = cursor.getInt(cursor.getColumnIndex("id"));
                    cursor.moveToNext();
                }
            }
            databaseProvider.getDatabase().setTransactionSuccessful();
            return ids;
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            databaseProvider.getDatabase().endTransaction();
        }
    }

    /**
     * Loads the replicated table schema for the given key prefix; it may return null, which
     * callers check.
     */
    TableDefinition getSchema(final String keyPrefix) throws StorageException, JSONException {
        return databaseStore.getReplicatedTableDao().getTableSchema(keyPrefix);
    }

    @Override
    public List<CustomTableMetadata> listCustomTableMetadata() throws StorageException {
        return databaseStore.getCustomTableMetadataStore().listTables();
    }

    @Override
    public void saveRecords(final ReplicatedQueryTable schema, final List<CUDRecord> batch, final int timestamp) throws StorageException {
        databaseStore.runInTransaction(new Command<Void>() {
            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                // Kept outside the loop so the key of the final processed record can be stored
                // after the loop ends.
                CUDRecord record = null;
                for (final CUDRecord w : batch) {
                    record = w;
                    try {
                        applyCud(schema, record);
                    } catch (ReplicatorException ex) {
                        Logger.info(TAG, "Could not apply CUD soft batch transaction: " + ex);
                        logConstraintViolation(record, ex);
                        throw new StorageException(ex);
                    }
                }
                storeSession.getSyncInfoStore().updateCudKey(record.toJson());
                storeSession.getSyncInfoStore().updateItemNumber(timestamp);
            }
        });
    }

    @Override
    public String getFileReference(final String type, final String handle, final boolean firstRun,
                             final int requestId) throws StorageException {

        CursorWrapper cursor = null;
        String fileReference = null;
        if (type == null || handle == null) {
            return null;
        }

        if (ClientStoreSettings.getInstance().isEnabled()) {
            copyReferencedFile(type, handle);
        }

        // %1$s is the referenced-files table and %2$s the storage table; both placeholders switch
        // together between the temporary and permanent pair.
        final String sqlQuery = String.format(
                "SELECT %1$s.fileReference FROM %1$s "
                        + "LEFT JOIN %2$s ON "
                        + "(%2$s.type = %1$s.offlineStorageType "
                        + "AND %2$s.handle = %1$s.offlineStorageHandle "
                        + "AND %2$s.softflag = %1$s.offlineStorageSoftflag) "
                        + "WHERE %2$s.type = ? AND %2$s.handle = ? "
                        + "AND (%2$s.softflag = ?"
                        + (firstRun ? " OR %2$s.softflag = 0 OR %2$s.softflag = 3)" : ")"),
                (ClientStoreSettings.getInstance().isEnabled() ?
                        "offline_storage_referenced_files_temporary" :
                        "offline_storage_referenced_files"),
                (ClientStoreSettings.getInstance().isEnabled() ?
                        "offline_storage_temporary" :
                        "offline_storage"));

        try {
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(sqlQuery, new String[]{type, handle, String.valueOf(requestId)}));

            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    fileReference = cursor.getString(cursor.getColumnIndex("fileReference"));
                }
            }

            return fileReference;
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void removeUpload(final String fileReferenceId) throws StorageException {
        databaseStore.runInTransaction(new Command<String>() {
            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                storeSession.getQueueStore().removeUpload(fileReferenceId);
            }
        });
    }

    @Override
    public void deleteUnforwardedAction(final Number actionId) throws StorageException {
        final String[] params = new String[] { actionId.toString() };
        final String statement = "DELETE FROM queue WHERE forwarded = 0 AND id = ?";
        try {
            databaseProvider.getDatabase().beginTransaction();
            executeRawStatement(statement, params, 104, true);
            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    /**
     * Returns a schema from the caller-owned cache, loading and caching it on a miss. A missing
     * schema throws instead of caching null, so later calls retry the lookup.
     */
    TableDefinition getSchemaCached(final String tableName,
                                    final Map<String, TableDefinition> schemaCache) throws StorageException, JSONException {

        if (schemaCache.containsKey(tableName)) {
            return schemaCache.get(tableName);
        } else {
            final TableDefinition schema = getSchema(tableName);
            if (schema == null) {
                throw new StorageException("Unable to get schema info for large datapage " + tableName);
            } else {
                schemaCache.put(tableName, schema);
            }
            return schema;
        }
    }

    @Override
    public String getOrCreateInstallationId() throws StorageException {
        final String installationId = databaseStore.runInTransaction(new Command<String>() {
            @Override
            public String executeForResult(final StoreRegistry storeSession) throws StorageException {

                String id = storeSession.getSyncInfoStore().getInstallationId();

                if (id == null) {
                    final IdGenerator idGenerator = new IdGenerator();
                    id = idGenerator.generateInstallationId();
                    storeSession.getSyncInfoStore().insertInstallationId(id);
                }

                return id;
            }
        });
        return installationId;
    }

    @Override
    public boolean isReady() throws StorageException {
        return databaseStore.getInitializationStore().getInitializationState() == InitializationState.READY;
    }

    @Override
    public long countActions(final Boolean isLax, final Boolean isSilent, final Boolean isNegligible) throws StorageException {
        return databaseStore.getQueueStore().countActions(isLax, isSilent, isNegligible);
    }

    @Override
    public void saveItem(final ActionChunk actionItem) throws StorageException {
        databaseStore.runInTransaction(new Command<Void>() {
            @Override
            public void execute(final StoreRegistry storeSession)
                    throws StorageException {
                try {
                    storeSession.getItemStore().saveItem(actionItem);
                    writeSyncItem(actionItem, storeSession);
                } catch (final Exception e) {
                    if (actionItem.getAction() != 4
                            && (actionItem.getAction() == 4
                            || actionItem.getAction() == 1
                            || actionItem.isContinuation())) {
                        throw new StorageException(e);
                    } else {
                        throw new StorageException("Packaging error! Duplicated item type='"
                                + actionItem.getTable()
                                + "', handle='"
                                + actionItem.getColumn() + "' found in synchronization response.");
                    }
                }
            }
        });
    }

    @Override
    public List<QueuedAction> getActions(final boolean includeData, final Boolean isLax, final Boolean isSilent, final Boolean isNegligible) throws StorageException {
        return databaseStore.getQueueStore().getActions(includeData, isLax, isSilent, isNegligible);
    }

    @Override
    public int getBatchSize() {
        return this.queryLimit;
    }

    /**
     * Stores the server synchronization id together with the given timestamp.
     */
    @Override
    public void updateSynchronizationId(final String syncId, final long timestamp) throws StorageException {
        databaseStore.getSyncInfoStore().updateSynchronizationId(syncId, timestamp);
    }

    @Override
    public List<String> getSiips() throws StorageException {
        return databaseStore.getItemStore().listSiips();
    }

    @Override
    public void setSyncComplete(final boolean isComplete) {
        if (syncCallback != null) {
            syncCallback.setComplete(isComplete);
        }
    }

    /**
     * Full column names are switched on only for this query and switched off again in finally,
     * even on failure. The off switch runs before endTransaction. A non-null indexPrefix selects
     * the formatted row mapper.
     */
    @Override
    public List<Map<String, Object>> queryRows(final String statement, final List<Object> queryArguments,
                                               final String indexPrefix) throws StorageException, JSONException {
        // Rejected before opening a transaction, so nothing needs to be rolled back.
        if (statement == null) {
            throw new StorageException("Query must not be null");
        }
        Cursor cursor = null;

        final Database db = this.databaseProvider.getDatabase();
        final RowMapper rowMapper;

        if (indexPrefix == null) {
            rowMapper = new DefaultRowMapper();
        } else {
            // The formatted parser receives this service, which lets it look up table schemas
            // while reading rows.
            rowMapper = new FormattedResultRowParser(this, indexPrefix);
        }
        List<Map<String, Object>> rows;
        try {
            db.beginTransaction();
            db.execSql("PRAGMA full_column_names = true;");
            // Argument conversion happens inside the try, so an unsupported argument type is also
            // reported as StorageException.
            cursor = rawQuery(statement, toBindArgs(queryArguments));
            rows = readRows(cursor, rowMapper);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            db.execSql("PRAGMA full_column_names = false;");
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

    @Override
    public int countUnforwardedActions(final boolean isNegligible, final boolean isLax) throws StorageException {
        return countRows("SELECT COUNT(*) as count FROM queue where forwarded = 0", isNegligible, isLax);
    }

    @SneakyThrows
    @Override
    public int countForwardableActions() {
        CursorWrapper cursor = null;
        try {
            final String statement = "SELECT COUNT(*) AS count FROM queue LEFT OUTER JOIN queue_referenced_data ON queue_referenced_data.queueId = queue.id WHERE (queue_referenced_data.fileReferenceId NOT IN (SELECT uploads.fileReferenceId FROM uploads) OR queue_referenced_data.fileReferenceId IS NULL) AND forwarded = 0";
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(statement, null));

            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex("count");
                int tasks = cursor.getInt(columnIndex);

                return tasks;
            }

        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        throw new StorageException("Could not execute proper query for getNotLockedYetActions() method.");
    }

    @Override
    public List<UploadEntry> getAllUploads() throws StorageException {
        return queryUploads("SELECT fileReferenceId," +
                " fileTransferredBytes, fileTransferStartTime," +
                " fileTransferEndTime, status, details FROM uploads", new String[]{});
    }

    @Override
    public List<String> listItemTypes() throws StorageException {
        return databaseStore.getItemStore().listTypes();
    }

    @Override
    public ReplicatedQueryTable getQueryTable(final String tableName, final boolean isExpired) throws StorageException {
        return databaseStore.getReplicatedTableDao().getTable(tableName, isExpired);
    }

    @Override
    public void resetCheckpoint(final int limit) throws StorageException {
        databaseStore.runInTransaction(new Command<Object>() {
            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                storeSession.getSyncInfoStore().updateItemNumber(limit);
                storeSession.getSyncInfoStore().updateCudKey(null);
            }
        });
    }

    @Override
    public Cursor rawQuery(final String statement, final String[] selectionArgs) {
        return databaseProvider.getDatabase().rawQuery(statement, selectionArgs);
    }

    @Override
    public int addAction(final Action newValue) throws StorageException{
        return databaseStore.runInTransaction(new Command<Integer>() {
            @Override
            public Integer executeForResult(StoreRegistry storeSession) throws StorageException {
                return storeSession.getQueueStore().addAction(newValue);
            }
        });
    }

    @Override
    public List<Integer> resolveRecordIds(final Map<SynchronizationItem, List<Action>> items,
                                          final List<Action> allItems)
            throws StorageException, StoreException {
        // Ids are appended in insertion order: all entries of allItems first, then each item's
        // actions in map iteration order.
        final List<Integer> ids = new ArrayList<>();

        for (SynchronizationItem synchronizationItem : items.keySet()) {
            if (synchronizationItem.getFileURL() != null) {
                String fileID = ClientStoreDocumentStore.Companion.fromDocumentUri(
                        synchronizationItem.getFileURL());
                databaseStore.getHelper().importTestFile(fileID);
                if (fileID.isEmpty() || !databaseStore.getHelper().fileExists(fileID)) {
                    throw new StoreException("Could not find: " + synchronizationItem.getFileURL());
                }

                synchronizationItem.setFileReferenceId(fileID);
            }
        }

        databaseStore.runInTransaction(new Command<Void>() {

            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                OfflineStorageDao offlineStorageDao = storeSession.getItemStore();
                QueueStore queueStore = storeSession.getQueueStore();

                for (final Action action : allItems) {
                    ids.add(queueStore.addAction(action));
                }

                for (final Entry<SynchronizationItem, List<Action>> entry : items.entrySet()) {

                    final SynchronizationItem synchronizationItem = entry.getKey();
                    final List<Action> allActions = entry.getValue();
                    String fileID = null;

                    if (synchronizationItem.getFileReferenceId() == null) {
                        offlineStorageDao.upsertItem(synchronizationItem.getType(),
                                synchronizationItem.getHandle(),
                                synchronizationItem.getContent());
                    } else {
                        fileID = synchronizationItem.getFileReferenceId();
                        offlineStorageDao.insertPendingItem(synchronizationItem.getType(),
                                synchronizationItem.getHandle(),
                                fileID);
                    }

                    for (Action action : allActions) {
                        ids.add(fileID != null ?
                                queueStore.addActionWithFile(action, fileID) :
                                queueStore.addAction(action));
                    }
                }
            }
        });

        return ids;
    }

    @Override
    public void setUploadTransferredBytes(final String fileReferenceId, final long size) {
        executeTransaction("UPDATE uploads SET fileTransferredBytes = ? WHERE fileReferenceId = ?",
                new Object[]{size, fileReferenceId});
    }

    @Override
    public List<NamePair> listPendingItems() throws StorageException {
        return databaseStore.getItemStore().listPendingItems();
    }

    /**
     * Uploads left in "started" are marked failed. pauseStartedUploads marks them paused instead.
     */
    @Override
    public void failStartedUploads() {
        executeTransaction("UPDATE uploads SET status = ? WHERE status = ?",
                new String[]{"failed", "started"});
    }

    @Override
    public ColumnMapping getItemData(final String type, final String handle)
            throws StorageException {
        return databaseStore.getItemStore().getItemData(type, handle);
    }

    @Override
    public void setUploadStartTime(final String fileReferenceId, final long time) {
        executeTransaction("UPDATE uploads SET fileTransferStartTime = ? WHERE fileReferenceId = ?",
                new Object[]{time, fileReferenceId});
    }

    @Override
    public void setUploadStatus(final String fileReferenceId, final String status) {
        executeTransaction("UPDATE uploads SET status = ? WHERE fileReferenceId = ?", new String[]{status, fileReferenceId});
    }

    @Override
    public void pauseStartedUploads() {
        executeTransaction("UPDATE uploads SET status = ? WHERE status = ?", new String[]{"paused", "started"});
    }

    @Override
    public int countPendingActions(final boolean isNegligible, final boolean isLax)
            throws StorageException {
        return countRows(settingsStore.getFileForwardingState() ?
                        "SELECT COUNT(*) as count FROM queue where forwarded = 0" :
                        "SELECT count(*) as count FROM (SELECT queue.id, queue.forwarded, queue.isNegligible, queue.isLax FROM queue LEFT OUTER JOIN queue_referenced_data ON (queue_referenced_data.queueId = queue.id) WHERE queue_referenced_data.fileReferenceId NOT IN (SELECT uploads.fileReferenceId FROM uploads) OR queue_referenced_data.fileReferenceId IS NULL) WHERE forwarded = 0",
                isNegligible, isLax);
    }

    /**
     * Clears offline storage, schema info and custom tables, and sets sync state 1. All files are
     * removed after the transaction is marked successful. If removal throws, endTransaction still
     * runs from finally.
     */
    @Override
    public void clearOfflineStorage() throws StorageException {

        try {
            databaseProvider.getDatabase().beginTransaction();
            executeStatement("DELETE FROM  offline_storage", null, 104);
            databaseStore.getSyncInfoStore().deleteSyncInfo(1);
            executeStatement("DELETE FROM schema_info", null, 104);
            databaseStore.getCustomTableMetadataStore().clearAll();
            databaseProvider.getDatabase().setTransactionSuccessful();

            files.removeAllFiles();

        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    @Override
    public void createTemporaryTables() throws StorageException {
        databaseStore.runInTransaction(new Command<Void>() {
            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                storeSession.getItemStore().createTemporaryTables();
            }
        });
    }

    @Override
    public String getItemUrl(final String type, final String handle,
                             final Map<String, Object> data) throws StorageException {
        if (databaseStore.getItemStore().hasContent(type, handle)) {
            final String fileExtension = (String) data.get("fileExtension");
            if (fileExtension != null) {
                final boolean decodeBase64 = (boolean) data.get("decodeBase64");

                return "clientstore://I___" + (decodeBase64 ? "B" : "T") + type + "___" + handle
                        + (!fileExtension.isEmpty() ? "." + fileExtension : "");
            }
        } else {
            final String fileReference =
                    databaseStore.getItemStore().getFileReferenceOfItem(type, handle);
            if (fileReference != null) {
                return "clientstore://" + fileReference;
            }
        }
        return null;
    }

    @SneakyThrows
    @Override
    public boolean hasForwardedActions() {
        CursorWrapper cursor = null;

        try {
            // ORDER BY has no effect on a single COUNT row; only the count matters.
            final String statement = "SELECT COUNT(*) as count FROM queue WHERE forwarded = 1 ORDER BY id ASC";

            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(statement, null));

            if (cursor.moveToFirst()) {
                int finishedTasks = cursor.getInt(cursor.getColumnIndex("count"));
                return finishedTasks > 0;
            }

        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        throw new StorageException("Could not execute proper query for areLockedActions() method.");
    }

    @Override
    public void promoteInstallationRow() throws StorageException {
        databaseStore.getSyncInfoStore().promoteInstallationRow();
    }

    @Override
    public TransferInfo getSyncStatus() throws StorageException {
        final TransferInfo transferInfo = databaseStore.getSyncInfoStore().getSyncInfo();
        if (transferInfo != null) {
            this.setSyncComplete(transferInfo.isFullSync());
        }
        return transferInfo;
    }

    @Override
    public Setting getOperation(final int syncId) throws StorageException {

        Setting action = null;
        CursorWrapper cursor = null;
        try {
            databaseProvider.getDatabase().beginTransaction();
            cursor = new CursorWrapper(databaseProvider.getDatabase().rawQuery(
                    "SELECT queue.metadata, queue.data, queue_referenced_data.fileReferenceId, queue.invalid FROM queue"
                            + " LEFT JOIN queue_referenced_data ON"
                            + " (queue_referenced_data.queueId = queue.id) WHERE id = ?",
                    new String[]{String.valueOf(syncId)}));

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    action = new Setting();
                    action.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
                    action.setData(cursor.getString(cursor.getColumnIndex("data")));
                    action.setFileReferenceId(cursor.getString(cursor.getColumnIndex("fileReferenceId")));
                    action.setValid(cursor.getInt(cursor.getColumnIndex("invalid")) == 0);
                    cursor.moveToNext();
                }
            }

            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            databaseProvider.getDatabase().endTransaction();
        }
        return action;
    }

    @Override
    public void setSyncStatus(final TransferInfo info) throws StorageException {
        if (!databaseStore.getSyncInfoStore().hasSyncInfo()) {
            throw new StorageException("Synchronization must be intialized first.");
        }

        databaseStore.runInTransaction(new Command<Void>() {
            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                storeSession.getSyncInfoStore().saveSyncInfo(info);
            }
        });

    }

    @Override
    public void unforwardActions() throws StorageException {
        try {
            databaseProvider.getDatabase().beginTransaction();
            executeStatement("UPDATE queue SET forwarded = 0 WHERE forwarded = 1",

                    null, 103);
            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    @Override
    public void deleteForwardedActions() throws StorageException {

        try {
            databaseProvider.getDatabase().beginTransaction();
            executeStatement("DELETE FROM queue WHERE forwarded = 1",
                    null, 104);
            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    @Override
    public void truncateTable(final String tableName, final boolean force) throws StorageException {

        final ReplicatedQueryTable schema = this.getQueryTable(tableName, force);
        if (schema == null) {
            throw new StorageException("Could not find schema definition for table: " + tableName);
        }

        final String statement = schema.getStatement(ReplicatedQueryTable.Operation.TRUNCATE_TABLE);
        databaseStore.runInTransaction(new Command<Void>() {
            @Override
            public void execute(StoreRegistry storeSession) throws StorageException {
                storeSession.getAccessor().executeWithResult(statement, null,
                        103, true);
            }
        });
    }

    @Override
    public void rejectSoftTransaction() throws StorageException {
        Logger.info(TAG, "Rejecting soft transaction");
        Collection<String> fileReferences = null;

        try {
            databaseProvider.getDatabase().beginTransaction();
            if (databaseStore.getItemStore().hasTemporaryTable()) {
                fileReferences = databaseStore.getItemStore().listUnusedFileReferences(true);
                databaseStore.getItemStore().dropTemporaryTables();
            } else {
                // Passing true returns files referenced only by softflag 2 rows, which are the
                // rows the following delete removes.
                fileReferences = diffFileReferences(databaseProvider.getDatabase(), true);
                executeStatement("UPDATE offline_storage SET softflag = 0 WHERE softflag = 1",
                        null, 103);
                executeStatement("DELETE FROM offline_storage WHERE softflag != 0 AND softflag != 3",
                        null, 104);
            }

            databaseStore.getSearchIndexDao().deleteConfiguration(2);

            rejectSoftTransactions();
            databaseStore.getSyncInfoStore().deleteSyncInfo(1);
            databaseStore.getCustomTableMetadataStore().rollback();
            databaseProvider.getDatabase().setTransactionSuccessful();
            this.setSyncComplete(false);
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }

        deleteFiles(fileReferences);
    }

    @Override
    public String getActionUrl(final String tableName) throws StorageException {

        return (databaseStore.getQueueStore().actionExists(tableName)) ?
                "clientstore://A___T" + tableName + ".txt" : null;
    }

    @Override
    public List<Integer> getTableSizes(final List<String> tables) throws StorageException, JSONException {
        TableDefinition schema = null;
        final List<Integer> sizes = new ArrayList<>();
        for (final String tableName : tables) {
            schema = getSchema(tableName);
            if (schema == null) {
                sizes.add(-1);
            } else {
                collectSize(databaseProvider.getDatabase(), schema, sizes);
            }
        }
        return sizes;
    }

    @Override
    public void deleteAllActions() throws StorageException {
        try {
            databaseProvider.getDatabase().beginTransaction();
            executeRawStatement("DELETE FROM queue", null, 104, true);
            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    @Override
    public void setInitializationState(final InitializationState state) throws StorageException {
        databaseStore.getInitializationStore().setInitializationState(state);
    }

    @Override
    public List<SynchronizationItem> resolveHandles(final List<SynchronizationItemKey> keys) throws StorageException, StoreException {
        final List<SynchronizationItem> items = databaseStore.runInTransaction(new Command<List<SynchronizationItem>>() {

            @Override
            public List<SynchronizationItem> executeForResult(final StoreRegistry storeSession) throws StorageException {
                return storeSession.getItemStore().findItemsByKeys(keys);
            }
        });

        final FileReferenceStore fileReferenceStore = databaseStore.getHelper();
        for (SynchronizationItem syncItem : items) {
            if (syncItem.getFileReferenceId() != null) {
                syncItem.setFileURL(fileReferenceStore.getFileSystemUrl(syncItem.getFileReferenceId()));
            }
        }

        return items;
    }

    @Override
    public void deleteItem(final String type,
                              final String handle,
                              final List<Action> actions,
                              final MessageListener listener) throws StorageException {

        final String fileToDelete = databaseStore.runInTransaction(new Command<String>() {
            @Override
            public String executeForResult(StoreRegistry storeSession) throws StorageException {
                final OfflineStorageDao offlineStorageDao = storeSession.getItemStore();
                final QueueStore queueStore = storeSession.getQueueStore();

                final String remappingHandle = ClientStoreSettings.getInstance().resolve(handle);
                final String fileName = offlineStorageDao.getFileReference(remappingHandle, type);

                if (fileName != null) {
                    ClientStoreSettings.getInstance().removeOverride(handle);
                    queueStore.removeUpload(fileName);
                    queueStore.invalidateActionsByFile(fileName);
                }

                if (actions != null) {
                    for (Action action : actions) {
                        queueStore.addAction(action);
                    }
                }

                offlineStorageDao.deleteItem(type, handle);

                return fileName;
            }
        });

        if (fileToDelete != null) {
            databaseStore.getHelper().deleteFileWithRequest(fileToDelete, listener);
        }
    }

    @Override
    public void setSyncCallback(final ChangeSet listener) {
        this.syncCallback = listener;
    }

    @Override
    public boolean isQueueEmpty(final boolean isBefore) throws StorageException {

        return countPendingActions(isBefore, true) == 0;
    }

    @Override
    public long countItems() throws StorageException {
        return databaseStore.getItemStore().countItems();
    }

    /**
     * The schema_info row is stored with softflag 2 and becomes permanent only when applySoftTransaction runs.
     * Its table is created in the same transaction as the sync version.
     */
    @Override
    public void createPendingTable(final String pendingTable, final JSONArray columns, final JSONArray indexes,
                             final int timestamp) throws StorageException {

        try {
            databaseProvider.getDatabase().beginTransaction();
            executeStatement("INSERT INTO schema_info (tablename, indices, columns, softflag) VALUES (?, ?, ?, ?)",
                    new Object[]{pendingTable, indexes.toString(), columns.toString(), 2}, 102);

            final CreateTableSql createTableSql = new CreateTableSql(pendingTable, columns);
            String statement = createTableSql.toSql();
            executeStatement(statement, null, 105);

            databaseStore.getSyncInfoStore().updateItemNumber(timestamp);
            databaseProvider.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, "Transaction for Create Table failed.");
            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }
    }

    @Override
    public void applySoftTransaction() throws QueueNotEmptyException, StorageException {
        Collection<String> removedFileIds = null;
        Logger.info(TAG, "Applying soft transaction");
        try {
            // Checked before the transaction begins, so a cancelled sync opens nothing.
            throwIfInterrupted();
            final boolean enabled = ClientStoreSettings.getInstance().isEnabled();
            databaseProvider.getDatabase().beginTransaction();

            // Passing false excludes negligible rows from the count, while lax rows count toward a
            // non-empty queue.
            if (!isQueueEmpty(false)) {
                Logger.info(TAG, "Queue is not empty. Restarting synchronization.");
                throw new QueueNotEmptyException("Queue is not empty");
            }

            final OfflineStorageDao offlineStorageDao = databaseStore.getItemStore();
            final ReplicatedTableDao schemaService = databaseStore.getReplicatedTableDao();
            final SearchIndexDao searchIndexDao = databaseStore.getSearchIndexDao();

            // In enabled mode, unused file references are read before the temporary tables replace
            // the live ones, and all indexes and the live search configuration are dropped so they
            // can be rebuilt below.
            if (enabled) {
                removedFileIds = this.databaseStore.getItemStore().listUnusedFileReferences(false);
                throwIfInterrupted();
                databaseStore.getCustomTableMetadataStore().markDeleted();
                throwIfInterrupted();
                databaseStore.getReplicaTableCleaner().applyPending();
                throwIfInterrupted();
                searchIndexDao.dropAllIndexes();
                searchIndexDao.deleteConfiguration(0);
                throwIfInterrupted();
                offlineStorageDao.promoteTemporaryTables();
            }

            // Staged search configurations get new indexes; after their soft flags are reset the
            // live configurations are updated, so both groups are processed in this order.
            final Collection<ReplicationTable> updateConfigs = searchIndexDao.getConfigurations(2);
            for (final ReplicationTable batch : updateConfigs) {
                searchIndexDao.createIndex(batch);
            }

            searchIndexDao.resetSoftFlags();
            throwIfInterrupted();

            final Collection<ReplicationTable> realConfigs = searchIndexDao.getConfigurations(0);
            for (final ReplicationTable batch : realConfigs) {
                searchIndexDao.updateIndex(batch);
            }
            throwIfInterrupted();

            final Map<String, ReplicatedQueryTable> tables = schemaService.getPendingTables();
            // Renaming must come before the index step so the indexes are built on the pending
            // tables under their final names.
            renameTables(tables);
            createTables(tables);
            throwIfInterrupted();

            deleteSchemaInfoRows();
            throwIfInterrupted();
            Map<String, String> remappings = null;
            List<String> oldHandles = null;
            if (!enabled) {
                // Must read softflags before deleteMarkedItems and resetSoftflags change them
                // below, or no handles would be reported.
                restoreFileReferences(databaseProvider.getDatabase());
                remappings = offlineStorageDao.getHandleRemapping();
                throwIfInterrupted();
                // False returns files referenced only by softflag 1 or 3 rows and not by softflag
                // 2 rows; these are deleted after the commit.
                removedFileIds = diffFileReferences(databaseProvider.getDatabase(), false);
                throwIfInterrupted();
            }
            offlineStorageDao.deleteMarkedItems();
            throwIfInterrupted();
            offlineStorageDao.resetSoftflags();
            throwIfInterrupted();
            // Runs after item softflags are reset, and reports changed replicated tables to the
            // callback only in non-enabled mode.
            applySoftChanges(enabled);
            throwIfInterrupted();
            if (!enabled) {
                oldHandles = databaseStore.getItemStore().listOldHandles();
                throwIfInterrupted();
            }
            databaseStore.getCustomTableMetadataStore().commit();
            throwIfInterrupted();

            finishSync();
            throwIfInterrupted();
            databaseProvider.getDatabase().setTransactionSuccessful();

            // This runs after the transaction is marked successful but before endTransaction. If
            // both remappings and oldHandles are null, temporary-table mode was used.
            ClientStoreSettings.getInstance().updateOverrides(remappings, oldHandles);
        } catch (QueueNotEmptyException | StorageException ex) {
            // These two are rethrown unchanged so callers can tell a non-empty queue from a
            // storage failure.
            throw ex;
        } catch (Exception e) {
            if (analyzeConflicts()) {
                throw new StorageException("Synchronization response contains items which already exists in clientstore. See application error logs for detailed information about each duplicated item.");
            }

            throw new StorageException(e);
        } finally {
            databaseProvider.getDatabase().endTransaction();
        }

        // Runs only after a successful commit; files still tracked by the helper are excluded from
        // deletion.
        if (removedFileIds != null) {
            removedFileIds.removeAll(this.databaseStore.getHelper().getTrackedFileIds());
            deleteFiles(removedFileIds);
        }
    }

    @Override
    public InitializationState getInitializationState() throws StorageException {
        return databaseStore.getInitializationStore().getInitializationState();
    }

    @Override
    public List<SynchronizationItemStats> listItemSizes() throws StorageException {
        return databaseStore.getItemStore().listItemSizes();
    }

    @Override
    public void insertSearchConfiguration(final ReplicationTable configuration) throws StorageException {
        databaseStore.getSearchIndexDao().insertConfiguration(configuration);
    }

    @Override
    public Integer removeOrphanFiles() throws StorageException {
        return databaseStore.getItemStore().removeOrphanFiles(files);
    }
}
