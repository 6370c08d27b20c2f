/*
 * Stores synchronized offline items in an SQLite table of typed, handled rows carrying a siip and
 * text content, plus a second table that links items to file names, and swaps these tables for
 * temporary copies while incoming data is written. A softflag column tags each row's state.
 * saveItem writes new rows with 0 into the temporary tables when ClientStoreSettings is enabled,
 * and with 2 into the permanent ones otherwise. Rows it supersedes get 1, and pending items
 * inserted locally get 3. Most readers consider only 0, 1 and 3, until resetSoftflags turns every
 * non-zero flag into 0, so deleteMarkedItems has to run first for rows flagged 1 or 3 to be
 * removed. createTemporaryTables sets up the temporary tables; promoteTemporaryTables renames them
 * over the permanent ones, and dropTemporaryTables discards them.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.lanritec.mobile.offline.clientstore.control.ClientStoreSettings;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ActionChunk;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.ColumnMapping;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.NamePair;
import com.lanritec.mobile.offline.clientstore.storage.DatabaseException;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItem;
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItemKey;
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItemStats;
import com.lanritec.mobile.offline.clientstore.storage.database.Database;
import com.lanritec.mobileclient.sdk.log.Logger;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineStorageDao extends DatabaseAccessor {
    /**
     * Name of the permanent items table; the temporary one is Entry.TBL_NAME_TMP, and saveItem and
     * getItemData choose between the two by ClientStoreSettings.
     */
    private static final String TBL_NAME = "offline_storage";
    /**
     * Self-join of the permanent referenced files table: rows sharing a fileReference, one flagged
     * 1 (reported as oldHandle) and one flagged 2 (reported as newHandle).
     */
    private static final String STMT_GET_HANDLE_REMAPPING = "SELECT off.offlineStorageHandle as oldHandle, onn.offlineStorageHandle as newHandle from " + OfflineReferencedFilesDao.TBL_NAME + " off, " + OfflineReferencedFilesDao.TBL_NAME + " onn WHERE off.fileReference = onn.fileReference AND off.offlineStorageSoftflag = 1 AND onn.offlineStorageSoftflag = 2";
    private static final String STMT_GET_OLD_HANDLES = "SELECT offlineStorageHandle from " + OfflineReferencedFilesDao.TBL_NAME + " WHERE " + OfflineReferencedFilesDao.TBL_NAME + ".offlineStorageSoftflag = 1";
    /**
     * Removes rows flagged 1 (superseded by saveItem) and 3 (pending); it must run before
     * STMT_UPDATE_SOFTFLAGS_WORKDONE, which would otherwise turn those flags into 0 and leave
     * nothing to remove.
     */
    private static final String STMT_DELETE_MARKED_ITEMS = "DELETE FROM offline_storage WHERE softflag = 1 OR softflag = 3";
    private static final String STMT_UPDATE_SOFTFLAGS_WORKDONE = "UPDATE offline_storage SET softflag = 0 WHERE softflag != 0";
    /**
     * Touches every non-2 row of the key, so an item present with both softflag 0 and 1 gets the
     * new content in both rows; the softflag itself stays unchanged.
     */
    private static final String STMT_UPDATE_ITEM = "UPDATE offline_storage SET content = ? WHERE type = ? AND handle = ? AND softflag != 2";
    /**
     * %s is replaced by String.format with the table name before binding; the three ? take
     * softflag, handle and type, in that order.
     */
    private static final String STMT_GET_ITEM_DATA = "SELECT content FROM %s WHERE softflag = ? AND handle = ? AND type = ?";
    private static final String STMT_HAS_TEMPORARY_TABLE = "SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'offline_storage_temporary'";
    private static final String STMT_PROMOTE_TEMPORARY_TABLES_DROP_PERMANENT_STORAGE_TABLE = "DROP TABLE IF EXISTS offline_storage";
    private static final String STMT_PROMOTE_TEMPORARY_TABLES_DROP_PERMANENT_FILES_TABLE = "DROP TABLE IF EXISTS offline_storage_referenced_files";
    private static final String STMT_PROMOTE_TEMPORARY_TABLES_RENAME_STORAGE = "ALTER TABLE offline_storage_temporary RENAME TO offline_storage";
    private static final String STMT_PROMOTE_TEMPORARY_TABLES_RENAME_FILES = "ALTER TABLE offline_storage_referenced_files_temporary RENAME TO offline_storage_referenced_files";
    /**
     * Dropping the permanent table also drops its index, and createTemporaryTables builds the
     * temporary table without one, so the index on (type, softflag) is rebuilt after the rename.
     */
    private static final String STMT_PROMOTE_TEMPORARY_TABLES_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS offline_storage_handle_softflag_index ON offline_storage (type, softflag)";
    private static final String STMT_DROP_TEMPORARY_TABLES_STORAGE = "DROP TABLE IF EXISTS offline_storage_temporary";
    private static final String STMT_DROP_TEMPORARY_TABLES_FILES = "DROP TABLE IF EXISTS offline_storage_referenced_files_temporary";
    /**
     * COUNT(*) always yields exactly one row, which countItems checks before reading it.
     */
    private static final String STMT_GET_ITEMS_SIZE_CHECK = "SELECT COUNT(*) AS itemsCount FROM offline_storage WHERE softflag != 2";
    private static final String STMT_GET_MOVED_SIIPS = "SELECT type, handle, siip FROM offline_storage WHERE softflag = 2";
    private static final String STMT_GET_SIIPS_BY_KEY = "SELECT type, handle, siip FROM offline_storage WHERE softflag = 0";
    /**
     * length(content) supplies the size; rows flagged 2 are left out.
     */
    private static final String STMT_GET_ITEM_SIZES = "SELECT type, handle, length(content) AS size FROM offline_storage WHERE softflag IN (0,1, 3)";
    /**
     * The LEFT JOIN yields one row per file reference attached to the item, or a single row with a
     * null fileReference when there is none; matching softflag too keeps references of other
     * states from attaching.
     */
    private static final String STMT_FIND_ITEMS = "SELECT s.type, s.handle, s.content, r.fileReference FROM offline_storage s LEFT JOIN offline_storage_referenced_files r ON (s.type = r.offlineStorageType AND s.handle = r.offlineStorageHandle AND s.softflag = r.offlineStorageSoftflag) WHERE s.type = ? AND s.handle = ? AND s.softflag != 2";
    /**
     * Same join as STMT_FIND_ITEMS but with LIKE on the handle, whose argument carries % wildcards
     * built by findItemsByKeys.
     */
    private static final String STMT_FIND_ITEMS_ALL_HANDLES = "SELECT s.type, s.handle, s.content, r.fileReference FROM offline_storage s LEFT JOIN offline_storage_referenced_files r ON (s.type = r.offlineStorageType AND s.handle = r.offlineStorageHandle AND s.softflag = r.offlineStorageSoftflag) WHERE s.type = ? AND s.handle LIKE ? AND s.softflag != 2";
    /**
     * Column order is handle, type, softflag, siip, content; buildArgs with forQuery false
     * produces its arguments in this same order.
     */
    private static final String STMT_SAVE_ITEM_SAVE_CONTENT = "INSERT INTO %s (handle, type, softflag, siip, content) VALUES (?, ?, ?, ?, ?)";
    private static final String STMT_SAVE_ITEM_SAVE_REFERENCE = "INSERT INTO %s (offlineStorageType, offlineStorageHandle, fileReference, offlineStorageSoftflag) VALUES (?,?,?,?)";
    private static final String STMT_SAVE_ITEM_UPDATE_CONTENT = "UPDATE %s SET siip = ?, content = ? WHERE softflag = ? AND handle = ? AND type = ?";
    /**
     * Sets softflag 1 on every row of the key, whatever its current flag; buildKeyArgs supplies
     * the handle and then the type.
     */
    private static final String STMT_SAVE_ITEM_UPDATE_FLAG = "UPDATE %s SET softflag = 1 WHERE handle = ? AND type = ?";
    /**
     * The literal 3 marks a locally inserted pending item, which listPendingItems reads back and
     * deleteMarkedItems removes.
     */
    private static final String STMT_UPSERT_PENDING = "INSERT INTO offline_storage (type, handle, content, softflag) VALUES (?,?,?,3)";
    private static final String STMT_UPSERT_PENDING_REFERENCED_FILES = "INSERT INTO offline_storage_referenced_files (offlineStorageType, offlineStorageHandle, fileReference, offlineStorageSoftflag) VALUES (?,?,?,3)";
    /**
     * Rows flagged 2 are not matched, so incoming rows of the key survive.
     */
    private static final String STMT_DELETE_ITEM = "DELETE FROM offline_storage WHERE type = ? AND handle = ? AND (softflag = 0 OR softflag = 3 OR softflag = 1)";
    private static final String STMT_HAS_CONTENT = "SELECT 1 FROM offline_storage WHERE type = ? AND handle = ? AND content is NOT NULL AND softflag IN (0,1, 3)";
    /**
     * With the LEFT JOIN, an existing item without a reference still yields a row whose
     * fileReference is null.
     */
    private static final String STMT_GET_FILE_REFERENCE_OF_ITEM = "SELECT offline_storage_referenced_files.fileReference as fileReference FROM offline_storage LEFT JOIN offline_storage_referenced_files ON (offline_storage.type = offline_storage_referenced_files.offlineStorageType AND offline_storage.handle = offline_storage_referenced_files.offlineStorageHandle AND offline_storage.softflag = offline_storage_referenced_files.offlineStorageSoftflag) WHERE offline_storage.type = ? AND offline_storage.handle = ? AND offline_storage.softflag IN (0,1, 3)";
    /**
     * Binds the handle first and the type second, unlike most statements here; it reads only the
     * files table, so no items row is required.
     */
    private static final String STMT_GET_FILE_REFERENCE = "SELECT fileReference FROM offline_storage_referenced_files WHERE offlineStorageHandle = ? AND offlineStorageType = ? AND (offlineStorageSoftflag = 0 OR offlineStorageSoftflag = 3 OR offlineStorageSoftflag = 1)";
    private static final String STMT_GET_ITEMS = "SELECT content FROM offline_storage WHERE type = ? AND handle = ? AND softflag IN (0,1, 3)";
    /**
     * %1$s is the table searched and %2$s the table it is compared against; positional specifiers
     * let the same text serve both directions.
     */
    private static final String STMT_GET_TEMPORARY_ORPHAN_FILES_REFERENCE = "SELECT fileReference FROM %1$s WHERE offlineStorageSoftflag = 0 AND fileReference NOT IN (SELECT fileReference FROM %2$s WHERE offlineStorageSoftflag = 0)";
    private static final String STMT_GET_ITEMS_JUST_PENDING = "SELECT type, handle FROM offline_storage WHERE softflag = 3";
    private static final String STMT_LIST_SII_PS = "SELECT siip FROM offline_storage WHERE softflag != 3";
    private static final String STMT_LIST_TYPES = "SELECT type FROM offline_storage GROUP BY type";

    /**
     * Hands the database to DatabaseAccessor, which supplies rawQuery and execute.
     */
    OfflineStorageDao(Database database) {
        super(database);
    }

    @SneakyThrows
    private List<String> queryColumnValues(String query, String columnName) {
        CursorWrapper cursor = null;
        List<String> list = new ArrayList<>();

        try {
            Cursor baseCursor = this.rawQuery(query, null);
            cursor = new CursorWrapper(baseCursor);

            cursor.moveToFirst();

            // CursorWrapper delegates to baseCursor, so moving or testing either one acts on the
            // same position; the loop mixes both.
            while (!baseCursor.isAfterLast()) {
                int targetColumnIdx = cursor.getColumnIndex(columnName);

                String value = cursor.getString(targetColumnIdx);
                if (value != null && !"".equals(value)) {
                    list.add(value);
                }

                baseCursor.moveToNext();
            }
        } catch (Exception exception) {
            throw new StorageException(exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Arguments for STMT_SAVE_ITEM_UPDATE_FLAG: the chunk's column as handle, then its table as
     * type.
     */
    private Object[] buildKeyArgs(ActionChunk chunk) {
        return this.buildArgs(chunk, true);
    }

    /**
     * True when sqlite_master lists a table of that name, i.e. when the query returns at least one
     * row; the name is bound as an argument.
     */
    @SneakyThrows
    private boolean tableExists(String tableName) {
        Cursor cursor = null;

        boolean availability;

        try {
            cursor = this.rawQuery("SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
            availability = cursor.moveToFirst();
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return availability;
    }

    /**
     * Stores value, which comes from the database row, not the value held in source; source only
     * decides through containsKey whether the key is copied.
     */
    private void copyEntryIfPresent(Map<SynchronizationItemKey, String> source, Map<SynchronizationItemKey, String> destiny, String type, String handle, String value) {
        SynchronizationItemKey key = new SynchronizationItemKey(type, handle);
        if (source.containsKey(key)) {
            destiny.put(key, value);
        }
    }

    /**
     * A later row with the same type and handle replaces the value stored for an earlier one.
     */
    private void putEntry(Map<SynchronizationItemKey, String> map, String type, String handle, String value) {
        SynchronizationItemKey key = new SynchronizationItemKey(type, handle);
        map.put(key, value);
    }

    // Queries DB to retrieve the current list of referenced files
    private List<String> listReferencedFileNames() {
        // Reads every softflag of the permanent files table; DISTINCT makes a file referenced by
        // several rows appear once.
        return queryColumnValues("SELECT DISTINCT fileReference FROM " + OfflineReferencedFilesDao.TBL_NAME, "fileReference");
    }

    /**
     * forQuery true gives {handle, type} for the flag update; false gives the five INSERT values
     * {handle, type, softflag, siip, content}, where softflag is 2 while ClientStoreSettings is
     * disabled and 0 while enabled. For example, a chunk with column h1, table doc, source s and
     * target c under disabled settings gives {h1, doc, 2, s, c}.
     */
    private Object[] buildArgs(ActionChunk chunk, boolean forQuery) {
        Object[] args;
        if (forQuery) {
            args = new Object[]{chunk.getColumn(), chunk.getTable()};
        } else {
            args = new Object[]{chunk.getColumn(), chunk.getTable(), !ClientStoreSettings.getInstance().isEnabled() ? 2 : 0, chunk.getSource(), chunk.getTarget()};
        }

        return args;
    }

    private Object[] buildInsertArgs(ActionChunk chunk) {
        return this.buildArgs(chunk, false);
    }

    /**
     * Lists each distinct type in the permanent table across all softflags, including 2; an empty
     * table gives an empty list.
     */
    public List<String> listTypes() {
        List<String> entries = new ArrayList<>();
        CursorWrapper cursor = null;

        try {
            Cursor baseCursor = this.rawQuery(STMT_LIST_TYPES, null);
            cursor = new CursorWrapper(baseCursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int columnIdx = cursor.getColumnIndex("type");
                    entries.add(cursor.getString(columnIdx));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return entries;
    }

    /**
     * Finds a collection of items that matches the specified keys.
     *
     * @param keys The list of keys to search by.
     * @return A list of items that corresponds to the specified list of keys
     */
    @SneakyThrows
    public List<SynchronizationItem> findItemsByKeys(List<SynchronizationItemKey> keys) {
        // Runs one query per key and appends the results in key order; an item with several file
        // references appears once per reference. The siip is passed as null, and content is null
        // for pending items inserted without content.
        List<SynchronizationItem> foundItems = new ArrayList<>();
        CursorWrapper cursor = null;

        for (SynchronizationItemKey key : keys) {
            try {
                String query;
                String handle = key.getHandle();
                // '*' in a handle acts as a wildcard
                if (handle.contains("*")) {
                    // replaceAll takes a regex, hence the escaped asterisk; every '*' becomes the
                    // SQL LIKE wildcard '%', so a handle "page*" matches "page1" and "page_a".
                    handle = handle.replaceAll("\\*", "%");
                    query = STMT_FIND_ITEMS_ALL_HANDLES;
                } else {
                    query = STMT_FIND_ITEMS;
                }

                // Type and handle fill the two ? of whichever statement was chosen, in that order.
                Cursor baseCursor = this.rawQuery(query, new String[]{key.getType(), handle});
                cursor = new CursorWrapper(baseCursor);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int columnIdx = cursor.getColumnIndex(OfflineStorageDao.Entry.COL_FILE_REFERENCE);
                        String fileName = cursor.getString(columnIdx);
                        foundItems.add(new SynchronizationItem(cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("handle")), cursor.getString(cursor.getColumnIndex("content")), null, fileName));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StorageException(e);
            } finally {
                // Each key's cursor is closed before the next key is queried; a failure on any key
                // aborts the whole lookup with StorageException, and items already found are
                // discarded.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return foundItems;
    }

    /**
     * Retrieves the size of every available item in the storage.
     *
     * @return A list of size data corresponding to every Synchronization item in the storage
     * @throws StorageException Any problem querying storage is propagated as StorageException
     */
    public List<SynchronizationItemStats> listItemSizes() throws StorageException {
        // Sizes come from rows flagged 0, 1 and 3 in the permanent table only, so incoming rows
        // flagged 2 are not counted.
        List<SynchronizationItemStats> items = new ArrayList<>();
        CursorWrapper wrapper = null;
        Cursor rawCursor = null;

        try {
            String query = STMT_GET_ITEM_SIZES;
            rawCursor = this.rawQuery(query, null);
            wrapper = new CursorWrapper(rawCursor);
            // moveToNext from the initial position before the first row visits the first row, so
            // no separate moveToFirst is needed; an empty result returns an empty list.
            while (wrapper.moveToNext()) {
                int typeColumnIndex = wrapper.getColumnIndex(Entry.COL_TYPE);
                int handleColumnIndex = wrapper.getColumnIndex(Entry.COL_HANDLE);
                int sizeColumnIndex = wrapper.getColumnIndex("size");
                String type = wrapper.getString(typeColumnIndex);
                String handle = wrapper.getString(handleColumnIndex);
                long size = wrapper.getLong(sizeColumnIndex);
                SynchronizationItemStats i = new SynchronizationItemStats(type, handle, size);
                items.add(i);
            }
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            // Both the wrapper and the raw cursor are closed.
            if (wrapper != null) {
                wrapper.close();
            }

            if (rawCursor != null) {
                rawCursor.close();
            }
        }

        return items;
    }

    /**
     * Retrieves current items siips in the form of a map where the key is an specific synchronization item.
     *
     * @return Map containing the siip of every item with softflag = 0
     */
    public Map<SynchronizationItemKey, String> getSiipsByKey() {
        // Reads only softflag 0 rows of the permanent table and keys each siip by type and handle.
        HashMap<SynchronizationItemKey, String> siips = new HashMap<>();
        Cursor rawCursor = this.rawQuery(STMT_GET_SIIPS_BY_KEY, null);
        CursorWrapper cursor = new CursorWrapper(rawCursor);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int typeColumnIndex = cursor.getColumnIndex(Entry.COL_TYPE);
                    int handleColumnIndex = cursor.getColumnIndex(Entry.COL_HANDLE);
                    int siipColumnIndex = cursor.getColumnIndex(Entry.COL_SIIP);
                    String type = cursor.getString(typeColumnIndex);
                    String handle = cursor.getString(handleColumnIndex);
                    String siip = cursor.getString(siipColumnIndex);
                    this.putEntry(siips, type, handle, siip);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return siips;
    }

    /**
     * Retrieves the siips of the items stored with softflag = 2 whose keys are present in the given map.
     *
     * @param liveSiips Current list of siips from live pages
     * @return Siips of the matching items, keyed by item
     */
    public Map<SynchronizationItemKey, String> getMovedSiips(Map<SynchronizationItemKey, String> liveSiips) {
        // Keeps only the rows flagged 2 whose key is in liveSiips, with the siip taken from the
        // stored row. Example: liveSiips holds (doc, A) and (doc, B), and the rows flagged 2 are
        // (doc, A, s1) and (doc, C, s2); the result is {(doc, A)=s1}.
        Cursor rawCursor = this.rawQuery(STMT_GET_MOVED_SIIPS, null);
        CursorWrapper cursor = new CursorWrapper(rawCursor);
        HashMap<SynchronizationItemKey, String> movedSiips = new HashMap<>();

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int typeColumnIndex = cursor.getColumnIndex(Entry.COL_TYPE);
                    int handleColumnIndex = cursor.getColumnIndex(Entry.COL_HANDLE);
                    int siipColumnIndex = cursor.getColumnIndex(Entry.COL_SIIP);
                    String type = cursor.getString(typeColumnIndex);
                    String handle = cursor.getString(handleColumnIndex);
                    String siip = cursor.getString(siipColumnIndex);
                    this.copyEntryIfPresent(liveSiips, movedSiips, type, handle, siip);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return movedSiips;
    }

    /**
     * Retrieves the information stored for an specific offline item if it exists
     *
     * @param type   The item type
     * @param itemId The item handle
     * @return Information row stored for the offline item
     * @throws StorageException When arises any problem quering storage, then it's wrapped within a StorageException
     */
    public ColumnMapping getItemData(String type, String itemId) throws StorageException {
        // Stays null when no row matches.
        ColumnMapping data = null;

        Cursor rawCursor = null;
        CursorWrapper cursor = null;
        // Enabled settings read the temporary table with softflag 0 and disabled ones read the
        // permanent table with softflag 2, the same pairing saveItem uses when writing, so this
        // reads back rows written by saveItem.
        boolean isTmp = ClientStoreSettings.getInstance().isEnabled();

        try {
            String query = String.format(STMT_GET_ITEM_DATA, isTmp ? Entry.TBL_NAME_TMP : TBL_NAME);
            rawCursor = this.rawQuery(query, new String[]{String.valueOf(!isTmp ? 2 : 0), itemId, type});
            cursor = new CursorWrapper(rawCursor);
            if (cursor.moveToFirst()) {
                // Each matching row replaces data, so the last row wins; the column is set to the
                // handle and the target to the row's content.
                while (!cursor.isAfterLast()) {
                    data = new ColumnMapping();
                    data.setColumn(itemId);
                    int contentColumnIdx = cursor.getColumnIndex(Entry.COL_CONTENT);
                    data.setTarget(cursor.getString(contentColumnIdx));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            throw new StorageException(ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Removes physical files stored on the device that weren't referenced in current storage but still exists
     *
     * @param files Accessor of disk to perform necessary operations
     * @return Number of orphan files found and removed
     */
    public Integer removeOrphanFiles(ClientStoreFiles files) {
        // Returns 0 when the check is skipped or no orphan is found.
        int totalFound = 0;

        // Runs only when the temporary files table is absent and the permanent one exists:
        // listReferencedFileNames reads only the permanent table, so files referenced solely by a
        // temporary table would otherwise be treated as orphans.
        if (!this.tableExists(OfflineReferencedFilesDao.TBL_NAME_TMP) && this.tableExists(OfflineReferencedFilesDao.TBL_NAME)) {
            List<String> references = this.listReferencedFileNames();
            List<String> disk = files.listFiles();
            // Removes the referenced names from the list returned by listFiles. Example: disk [a,
            // b, c] and references [a, c] leave [b], so b is removed and 1 is returned.
            disk.removeAll(references);
            totalFound = disk.size();

            if (!disk.isEmpty()) {
                Logger.info("OfflineStorageDAO", totalFound + " orphan physical files will be removed");
                files.removeFiles(disk);
            } else {
                Logger.debug("OfflineStorageDAO", "No orphan physical files have been found");
            }
        } else {
            Logger.debug("OfflineStorageDAO", "No point on checking for orphan physical files during first launch");
        }

        return totalFound;
    }

    /**
     * Drops temporary tables if they were created.
     */
    public void dropTemporaryTables() {
        // The files table, whose foreign key points at the temporary storage table, is dropped
        // before that table.
        this.execute(STMT_DROP_TEMPORARY_TABLES_FILES, null, OperationStatementBuilder.DROP);
        this.execute(STMT_DROP_TEMPORARY_TABLES_STORAGE, null, OperationStatementBuilder.DROP);
    }

    /**
     * Retrieves current storage size in terms of amount of items stored
     *
     * @return Number of items stored in storage
     * @throws StorageException Any problem will be wrapped into StorageException
     */
    @SneakyThrows
    public long countItems() {
        // Counts rows of the permanent table not flagged 2.
        long num = 0L;

        try {
            String query = STMT_GET_ITEMS_SIZE_CHECK;
            Cursor cursor = this.rawQuery(query, null);
            CursorWrapper wrapper = new CursorWrapper(cursor);
            Throwable throwable = null;

            try {
                int count = wrapper.getCount();
                // A count other than one row means the COUNT query did not behave as expected, so
                // it fails instead of returning a value.
                if (count != 1) {
                    throw new StorageException("Can't get offline storage size. Reason: 1 row was expected but got " + count);
                }

                if (!wrapper.moveToFirst()) {
                    throw new StorageException("Can't get offline storage size. Reason: Can't get fetch record");
                }

                // Column 0 is the itemsCount alias.
                num = wrapper.getLong(0);
            } catch (Throwable rethrow) {
                throwable = rethrow;
                throw rethrow;
            } finally {
                if (wrapper != null) {
                    if (throwable != null) {
                        try {
                            wrapper.close();
                        } catch (Throwable rethrow) {
                            throwable.addSuppressed(rethrow);
                        }
                    } else {
                        wrapper.close();
                    }
                }

            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (StorageException storageException) {
            throw storageException;
        } catch (Exception exception) {
            throw new StorageException(exception);
        }

        return num;
    }

    /**
     * Handles incoming item chunk to perform necessary action into storage
     *
     * @param actionChunk An incoming item chunk to store
     */
    public void saveItem(ActionChunk actionChunk) {
        // Action 4 replaces an item under a new handle, action 1 only flags, action 3 flags and
        // then writes, and any other action writes or continues a row. The flag updates set
        // softflag 1 on every row of the key.
        String temporaryTable;
        // The flag update keys on the chunk's column as handle, while both inserts use its item
        // id, so the flagged and the new rows can carry different handles.
        if (actionChunk.getAction() == 4) {
            temporaryTable = ClientStoreSettings.getInstance().isEnabled() ? Entry.TBL_NAME_TMP : TBL_NAME;
            this.execute(String.format(STMT_SAVE_ITEM_UPDATE_FLAG, temporaryTable), this.buildKeyArgs(actionChunk), OperationStatementBuilder.UPDATE);
            // Same choice as the line above written the other way round: disabled settings use the
            // permanent table, enabled ones the temporary table.
            temporaryTable = !ClientStoreSettings.getInstance().isEnabled() ? TBL_NAME : Entry.TBL_NAME_TMP;
            // The softflag is 0 when enabled and 2 when disabled, as in buildArgs.
            this.execute(String.format(STMT_SAVE_ITEM_SAVE_CONTENT, temporaryTable), new Object[]{actionChunk.getItemId(), actionChunk.getTable(), ClientStoreSettings.getInstance().isEnabled() ? 0 : 2, actionChunk.getSource(), actionChunk.getTarget()}, OperationStatementBuilder.INSERT);
            temporaryTable = !ClientStoreSettings.getInstance().isEnabled() ? OfflineReferencedFilesDao.TBL_NAME : OfflineReferencedFilesDao.TBL_NAME_TMP;
            // The reference gets the same softflag as the row just inserted, so the joins in the
            // find and file reference queries match them.
            this.execute(String.format(STMT_SAVE_ITEM_SAVE_REFERENCE, temporaryTable), new Object[]{actionChunk.getTable(), actionChunk.getItemId(), actionChunk.getItemName(), ClientStoreSettings.getInstance().isEnabled() ? 0 : 2}, OperationStatementBuilder.INSERT);
        } else if (actionChunk.getAction() == 1) {
            // Action 1 flags only in the permanent table, whatever the settings, and inserts
            // nothing.
            this.execute(String.format(STMT_SAVE_ITEM_UPDATE_FLAG, TBL_NAME), this.buildKeyArgs(actionChunk), OperationStatementBuilder.UPDATE);
        } else {
            // Action 3 flags the existing rows in the permanent table, then falls through to the
            // same write path as other actions.
            if (actionChunk.getAction() == 3) {
                this.execute(String.format(STMT_SAVE_ITEM_UPDATE_FLAG, TBL_NAME), this.buildKeyArgs(actionChunk), OperationStatementBuilder.UPDATE);
            }

            boolean itemsLiveDataIsOnUse = ClientStoreSettings.getInstance().isEnabled();
            String updateTable = !itemsLiveDataIsOnUse ? TBL_NAME : Entry.TBL_NAME_TMP;
            // A continuation replaces the siip and content of the row already written for this
            // key; continuation chunks that carry an item name write nothing.
            if (actionChunk.isContinuation()) {
                if (actionChunk.getItemName() == null) {
                    // Arguments follow the statement: siip, content, softflag, handle, type.
                    this.execute(String.format(STMT_SAVE_ITEM_UPDATE_CONTENT, updateTable), new Object[]{actionChunk.getSource(), actionChunk.getTarget(), !itemsLiveDataIsOnUse ? 2 : 0, actionChunk.getColumn(), actionChunk.getTable()}, OperationStatementBuilder.UPDATE);
                }
            } else {
                // A first chunk inserts the row through buildInsertArgs and, when it names a file,
                // a reference row in the matching files table with the same softflag.
                this.execute(String.format(STMT_SAVE_ITEM_SAVE_CONTENT, updateTable), this.buildInsertArgs(actionChunk), OperationStatementBuilder.INSERT);
                if (actionChunk.getItemName() != null) {
                    if (itemsLiveDataIsOnUse) {
                        updateTable = OfflineReferencedFilesDao.TBL_NAME_TMP;
                    } else {
                        updateTable = OfflineReferencedFilesDao.TBL_NAME;
                    }

                    this.execute(String.format(STMT_SAVE_ITEM_SAVE_REFERENCE, updateTable), new Object[]{actionChunk.getTable(), actionChunk.getColumn(), actionChunk.getItemName(), !itemsLiveDataIsOnUse ? 2 : 0}, OperationStatementBuilder.INSERT);
                }
            }
        }

    }

    /**
     * Promotes temporal tables to be the new live tables
     */
    public void promoteTemporaryTables() {
        // Both drops come before the renames, because a rename onto a table name that still exists
        // fails in SQLite.
        this.execute(STMT_PROMOTE_TEMPORARY_TABLES_DROP_PERMANENT_STORAGE_TABLE, null, OperationStatementBuilder.DROP);
        this.execute(STMT_PROMOTE_TEMPORARY_TABLES_DROP_PERMANENT_FILES_TABLE, null, OperationStatementBuilder.DROP);
        this.execute(STMT_PROMOTE_TEMPORARY_TABLES_RENAME_STORAGE, null, OperationStatementBuilder.ALTERTABLE);
        this.execute(STMT_PROMOTE_TEMPORARY_TABLES_RENAME_FILES, null, OperationStatementBuilder.ALTERTABLE);
        this.execute(STMT_PROMOTE_TEMPORARY_TABLES_CREATE_INDEX, null, OperationStatementBuilder.CREATEINDEX);
    }

    /**
     * Inserts a pending item without content, together with the file reference it holds.
     *
     * @param type          The type of the item to insert
     * @param itemId        The handle of the item to insert
     * @param parentItemRef The name given to the file that this item holds
     */
    @SneakyThrows
    public void insertPendingItem(String type, String itemId, String parentItemRef) {
        // The item row gets null content and softflag 3, so hasContent reports false for it and
        // getContent returns null. The reference also gets 3, so the join in STMT_FIND_ITEMS
        // attaches it.
        try {
            this.execute(STMT_UPSERT_PENDING, new String[]{type, itemId, null}, OperationStatementBuilder.INSERT);
            this.execute(STMT_UPSERT_PENDING_REFERENCED_FILES, new String[]{type, itemId, parentItemRef}, OperationStatementBuilder.INSERT);
        } catch (Exception exception) {
            throw new StorageException(exception);
        }
    }

    /**
     * Inserts or updates a row to storage to reflect the item's information.
     *
     * @param type       The item type
     * @param itemId     The item handle
     * @param newContent New row content. If corresponds to an already inserted item,
     *                   then contents are replaced, if is a new item or there is no UPDATE to perform,
     *                   then make an INSERT query.
     */
    @SneakyThrows
    public void upsertItem(String type, String itemId, String newContent) {
        // Decides between update and insert by checking for a row of the key that is not flagged
        // 2.
        CursorWrapper wrapper = null;

        try {
            Cursor cursor = this.rawQuery("SELECT 1 FROM offline_storage WHERE type = ? AND handle = ? AND softflag != 2", new String[]{type, itemId});
            wrapper = new CursorWrapper(cursor);

            if (wrapper.getCount() > 0) {
                // Updates every non-2 row of the key and keeps its softflag.
                this.execute(STMT_UPDATE_ITEM, new String[]{newContent, type, itemId}, OperationStatementBuilder.UPDATE);
            } else {
                // A new item is inserted with softflag 3, so it counts as pending:
                // listPendingItems returns it and deleteMarkedItems removes it.
                this.execute(STMT_UPSERT_PENDING, new String[]{type, itemId, newContent}, OperationStatementBuilder.INSERT);
            }
        } catch (Exception ex) {
            throw new StorageException(ex);
        } finally {
            if (wrapper != null && !wrapper.isClosed()) {
                wrapper.close();
            }
        }
    }

    /**
     * Resets all soft flags to value 0.
     */
    public void resetSoftflags() {
        // Turns flags 1, 2 and 3 into 0 in the permanent table, which also makes rows flagged 2
        // visible to readers that skip them.
        this.execute(STMT_UPDATE_SOFTFLAGS_WORKDONE, null, OperationStatementBuilder.UPDATE);
    }

    /**
     * Verifies whether the temporary storage table was created.
     *
     * @return Flag indicating whether this table exists or not
     */
    public boolean hasTemporaryTable() {
        // Checks only the temporary storage table; removeOrphanFiles checks the temporary files
        // table instead.
        CursorWrapper cursor = null;

        boolean exists;
        try {
            String query = STMT_HAS_TEMPORARY_TABLE;
            Cursor rawCursor = this.rawQuery(query, null);
            cursor = new CursorWrapper(rawCursor);
            exists = cursor.moveToFirst() && !cursor.isAfterLast();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return exists;
    }

    /**
     * Removes those items that are flagged as ready to be removed
     */
    public void deleteMarkedItems() {
        // Must run before resetSoftflags, which would clear the 1 and 3 flags this relies on.
        this.execute(STMT_DELETE_MARKED_ITEMS, null, OperationStatementBuilder.DELETE);
    }

    /**
     * Creates necessary tables to perform incoming data write operations.
     */
    public void createTemporaryTables() {
        // Dropping first means the IF NOT EXISTS creations below always produce empty tables; rows
        // left from an earlier run are discarded.
        this.execute("DROP TABLE IF EXISTS offline_storage_temporary", null, OperationStatementBuilder.DROP);
        this.execute("DROP TABLE IF EXISTS offline_storage_referenced_files_temporary", null, OperationStatementBuilder.DROP);
        // softflag is part of the primary key, so the same type and handle can exist once per flag
        // value.
        this.execute("CREATE TABLE IF NOT EXISTS offline_storage_temporary (type VARCHAR(100) NOT NULL, handle VARCHAR(200) NOT NULL, softflag INTEGER DEFAULT 0, siip TEXT DEFAULT NULL, content TEXT, PRIMARY KEY (type, handle, softflag))", null, OperationStatementBuilder.CREATETABLE);
        // With SQLite foreign key enforcement on, changing or deleting a storage row cascades to
        // its reference rows.
        this.execute("CREATE TABLE IF NOT EXISTS offline_storage_referenced_files_temporary (offlineStorageType VARCHAR(100) NOT NULL, offlineStorageHandle VARCHAR(200) NOT NULL, offlineStorageSoftflag INTEGER DEFAULT 0, fileReference VARCHAR(128) NOT NULL, FOREIGN KEY (offlineStorageType, offlineStorageHandle, offlineStorageSoftflag) REFERENCES offline_storage_temporary(type, handle, softflag) ON UPDATE CASCADE ON DELETE CASCADE)", null, OperationStatementBuilder.CREATETABLE);
    }

    /**
     * Deletes an specific offline item if it's possible to delete it.
     *
     * @param type         The type of the item to delete
     * @param handleToMove The handle of the items which represents its unique identifier
     */
    public void deleteItem(String type, String handleToMove) {
        // Deletes rows flagged 0, 1 or 3; rows flagged 2 for the same key stay.
        this.execute(STMT_DELETE_ITEM, new String[]{type, handleToMove}, OperationStatementBuilder.DELETE);
    }

    /**
     * Verifies whether an specific item exists and is available to consume.
     *
     * @param type     The type of the item to use in the storage retrieve operation
     * @param itemGuid The quired item handle
     * @return Whether the item exists and has content
     * @throws StorageException Problems wrapped as storage exception
     */
    public boolean hasContent(String type, String itemGuid) throws StorageException {
        // True only when a row flagged 0, 1 or 3 has non-null content; a pending row from
        // insertPendingItem gives false.
        boolean found;

        try {
            Cursor rawCursor = this.rawQuery(STMT_HAS_CONTENT, new String[]{type, itemGuid});
            CursorWrapper cursor = new CursorWrapper(rawCursor);
            Throwable throwable = null;

            try {
                // A fresh cursor sits before the first row, so moveToNext reports whether any row
                // exists.
                found = cursor.moveToNext();
            } catch (Throwable rethrow) {
                throwable = rethrow;
                throw rethrow;
            } finally {
                if (cursor != null) {
                    if (throwable != null) {
                        try {
                            cursor.close();
                        } catch (Throwable rethrow) {
                            throwable.addSuppressed(rethrow);
                        }
                    } else {
                        cursor.close();
                    }
                }

            }

            // The raw cursor is closed as well, after the wrapper.
            if (rawCursor != null) {
                rawCursor.close();
            }
        } catch (Exception exception) {
            throw new StorageException(exception);
        }

        return found;
    }

    /**
     * Retrieves the file reference of the specified item
     *
     * @param itemType     The item's desired type. Type scopes the search.
     * @param handleToFind Handle to find
     * @return File reference of the item, or null if there is none
     * @throws StorageException In case of failure while accessing storage
     */
    public String getFileReferenceOfItem(String itemType, String handleToFind) throws StorageException {
        // Returns null both when the item is absent and when it has no reference; only the first
        // row is read.
        String itemFileReference = null;
        CursorWrapper cursor = null;

        try {

            String query = STMT_GET_FILE_REFERENCE_OF_ITEM;

            Cursor rawCursor = this.rawQuery(query, new String[]{itemType, handleToFind});
            cursor = new CursorWrapper(rawCursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int columnIdx = cursor.getColumnIndex(OfflineStorageDao.Entry.COL_FILE_REFERENCE);
                    itemFileReference = cursor.getString(columnIdx);
                    // The break stops after the first row, so a second reference is never read.
                    break;
                }
            }
        } catch (Exception ex) {
            throw new StorageException(ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return itemFileReference;
    }

    /**
     * Retrieves the handles of the referenced files marked with softflag = 1.
     *
     * @return A collection of handles marked with softflag = 1
     */

    public List<String> listOldHandles() {
        // Reads the permanent files table only; a handle with several references flagged 1 appears
        // once per reference.
        List<String> itemsList = new ArrayList<>();
        CursorWrapper cursor = null;

        try {
            String query = STMT_GET_OLD_HANDLES;
            Cursor rawCursor = this.rawQuery(query, null);
            cursor = new CursorWrapper(rawCursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int columnIdx = cursor.getColumnIndex(OfflineReferencedFilesDao.COL_OFFLINE_STORAGE_HANDLE);
                    itemsList.add(cursor.getString(columnIdx));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return itemsList;
    }

    /**
     * Retrieves the old handles and its new value, considering both should have the same file reference attached (one
     * should have softflag = 1 and the other should have softflag = 2).
     *
     * @return A map that indicates the old (key) and new (value) value pf handles
     */
    public Map<String, String> getHandleRemapping() {
        // Example: file f referenced by handle A flagged 1 and handle B flagged 2 yields A→B; if
        // an old handle pairs with several new ones, the last row read wins.
        Map<String, String> handleRemapping = new HashMap<>();
        CursorWrapper cursor = null;

        try {
            String query = STMT_GET_HANDLE_REMAPPING;
            Cursor rawCursor = this.rawQuery(query, null);
            cursor = new CursorWrapper(rawCursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int oldHandleColumnIndex = cursor.getColumnIndex("oldHandle");
                    int newHandleColumnIndex = cursor.getColumnIndex("newHandle");
                    String oldHandle = cursor.getString(oldHandleColumnIndex);
                    String newHandle = cursor.getString(newHandleColumnIndex);
                    handleRemapping.put(oldHandle, newHandle);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return handleRemapping;
    }

    /**
     * Retrieves the file references (softflag = 0) of one referenced files table that are not present in the other one.
     *
     * @param temporary Used to signal which table to use (temporary or live)
     * @return List of file names which are not present in the other table
     */
    public List<String> listUnusedFileReferences(boolean temporary) {
        // With temporary true, searches the temporary files table and compares it with the live
        // one; false swaps them. Example: temporary has [a, b] and live has [a], all flagged 0, so
        // temporary true returns [b]. Only references flagged 0 are compared on either side.
        String query = String.format(STMT_GET_TEMPORARY_ORPHAN_FILES_REFERENCE, temporary ? OfflineReferencedFilesDao.TBL_NAME_TMP : OfflineReferencedFilesDao.TBL_NAME, temporary ? OfflineReferencedFilesDao.TBL_NAME : OfflineReferencedFilesDao.TBL_NAME_TMP);
        List<String> entries = new ArrayList<>();
        CursorWrapper cursor = null;

        try {
            Cursor baseCursor = this.rawQuery(query, null);
            cursor = new CursorWrapper(baseCursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int columnIdx = cursor.getColumnIndex(Entry.COL_FILE_REFERENCE);
                    entries.add(cursor.getString(columnIdx));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return entries;
    }

    /**
     * Retrieves the file reference for an specific item, which is the name of the file holded by the item in a perticular offline page
     *
     * @param itemGuid Search criterion
     * @param itemType The desired item type. Type scopes the search.
     * @return The file reference for the requested item
     */
    @SneakyThrows
    public String getFileReference(String itemGuid, String itemType) {
        // Arguments come handle first and type second, the reverse of getFileReferenceOfItem; null
        // when nothing matches.
        String reference = null;
        CursorWrapper cursor = null;

        try {
            String query = STMT_GET_FILE_REFERENCE;

            Cursor rawCursor = this.rawQuery(query, new String[]{itemGuid, itemType});
            cursor = new CursorWrapper(rawCursor);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                int columnIdx = cursor.getColumnIndex(OfflineStorageDao.Entry.COL_FILE_REFERENCE);
                reference = cursor.getString(columnIdx);
            }
        } catch (Exception ex) {
            throw new StorageException(ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return reference;
    }

    /**
     * Retrieves every siip stored in storage
     *
     * @return List of non-empty siips stored in items table
     */
    public List<String> listSiips() {
        // Includes rows flagged 2 but not 3; null and empty siips are dropped by
        // queryColumnValues.
        return this.queryColumnValues(STMT_LIST_SII_PS, "siip");
    }

    @SneakyThrows
    public List<NamePair> listPendingItems() {
        // Lists the type and handle of each row flagged 3, i.e. those written by insertPendingItem
        // or newly inserted by upsertItem.
        List<NamePair> entries = new ArrayList<>();
        CursorWrapper cursor = null;

        try {
            Cursor baseCursor = this.rawQuery(STMT_GET_ITEMS_JUST_PENDING, null);
            cursor = new CursorWrapper(baseCursor);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int typeColumnIdx = cursor.getColumnIndex(Entry.COL_TYPE);
                    int handleColumnIdx = cursor.getColumnIndex(Entry.COL_HANDLE);

                    NamePair pair = new NamePair(cursor.getString(typeColumnIdx), cursor.getString(handleColumnIdx));
                    entries.add(pair);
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

        return entries;
    }

    /**
     * Retrieves the content for an specific item if possible.
     *
     * @param type The type of the item to use in the storage retrieve operation
     * @param id   The quired item handle
     * @return The content of the requested item
     * @throws StorageException Problems wrapped as storage exception
     */
    @SneakyThrows
    public String getContent(String type, String id) {
        // Reads the first row flagged 0, 1 or 3; found can be true while result is null, as for
        // pending rows inserted without content.
        String result = null;
        boolean found;

        try {
            String query = STMT_GET_ITEMS;

            Cursor rawCursor = this.rawQuery(query, new String[]{type, id});
            CursorWrapper cursor = new CursorWrapper(rawCursor);
            Throwable throwable = null;

            try {
                found = cursor.moveToNext();
                if (found) {
                    int columnIdx = cursor.getColumnIndex(Entry.COL_CONTENT);
                    result = cursor.getString(columnIdx);
                }
            } catch (Throwable rethrow) {
                throwable = rethrow;
                throw rethrow;
            } finally {
                if (cursor != null) {
                    if (throwable != null) {
                        try {
                            cursor.close();
                        } catch (Throwable rethrow) {
                            throwable.addSuppressed(rethrow);
                        }
                    } else {
                        cursor.close();
                    }
                }

            }

            if (rawCursor != null) {
                rawCursor.close();
            }
        } catch (Exception exception) {
            throw new StorageException(exception);
        }

        // Thrown after the try, so DatabaseException is not wrapped in StorageException;
        // @SneakyThrows lets it escape undeclared.
        if (!found) {
            throw new DatabaseException("Item not exists.");
        }

        return result;
    }

    /**
     * Abstract holder of the integer codes passed as execute's third argument; it has only
     * constants.
     */
    static abstract class OperationStatementBuilder {

        /**
         * These are the operation codes passed to execute. CREATETABLE and CREATEINDEX share the
         * value 105.
         */
        static final int INSERT = 102;
        static final int DELETE = 104;
        static final int UPDATE = 103;
        static final int DROP = 109;

        static final int CREATETABLE = 105;
        static final int CREATEINDEX = 105;
        static final int ALTERTABLE = 110;

    }

    /**
     * Column names used with getColumnIndex, which must match the column names or aliases in the
     * SELECT statements above.
     */
    static abstract class Entry {
        static final String TBL_NAME_TMP = "offline_storage_temporary";

        static final String COL_HANDLE = "handle";
        static final String COL_SIIP = "siip";
        static final String COL_CONTENT = "content";
        static final String COL_TYPE = "type";
        static final String COL_FILE_REFERENCE = "fileReference";
    }

    /**
     * Names of the permanent and temporary files tables, joined into the statement constants
     * above; COL_OFFLINE_STORAGE_HANDLE is read by listOldHandles.
     */
    static abstract class OfflineReferencedFilesDao {
        static final String TBL_NAME = "offline_storage_referenced_files";
        static final String TBL_NAME_TMP = "offline_storage_referenced_files_temporary";

        static final String COL_OFFLINE_STORAGE_HANDLE = "offlineStorageHandle";

    }

}
