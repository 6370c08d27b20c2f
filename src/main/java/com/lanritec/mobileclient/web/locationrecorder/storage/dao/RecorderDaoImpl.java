/*
 * Persists Recorder rows through Room by flattening each Recorder into eight columns: id,
 * identifier, attributes, a status string from RecorderStatusConverter, and four columns for the
 * optional RecorderConfiguration. The constructor prepares reusable insert, delete-by-id, update
 * and delete-all statements. The write methods run these inside explicit transactions, passing
 * true to CoroutinesRoom.execute. getAll and getByIdentifier pass false, read through pooled
 * queries and rebuild each Recorder column by column. One converter instance turns statuses into
 * strings on write and back on read, so the stored text must stay in the form it produces.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanritec.mobileclient.web.locationrecorder.storage.converters.RecorderStatusConverter;
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder;
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.RecorderConfiguration;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RecorderDaoImpl implements RecorderDao {
    private final RoomDatabase database;

    /**
     * Reused for each insert; it binds all eight columns, and an id of 0 lets SQLite choose the
     * key.
     */
    private final EntityInsertionAdapter<Recorder> insertionAdapter;

    /**
     * Used by both binders and both readers, so status text is written and parsed by the same
     * converter.
     */
    private final RecorderStatusConverter statusConverter = new RecorderStatusConverter();

    /**
     * Deletes by id alone; the other fields of the Recorder are ignored.
     */
    private final androidx.room.EntityDeletionOrUpdateAdapter<Recorder> deletionAdapter;

    /**
     * Rewrites every column of the row whose id matches the Recorder's id.
     */
    private final androidx.room.EntityDeletionOrUpdateAdapter<Recorder> updateAdapter;

    /**
     * Pooled statement for clear, acquired and released on each call.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public RecorderDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Recorder>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL so SQLite picks the key; OR ABORT makes a
                // conflicting insert fail the statement and throw.
                return "INSERT OR ABORT INTO `Recorder` (`id`,`identifier`,`attributes`,`status`,`highAccuracy`,`distanceFilter`,`timeFilter`,`workingPeriod`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Recorder value) {
                stmt.bindLong(1, value.getId());
                // Nullable text gets an explicit NULL instead of a string; identifier and
                // attributes are handled the same way.
                if (value.getIdentifier() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIdentifier());
                }
                if (value.getAttributes() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAttributes());
                }
                // The status goes through the converter first, and a null result from it is stored
                // as NULL.
                final String statusTmp = statusConverter.fromRecorderStatus(value.getStatus());
                if (statusTmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, statusTmp);
                }
                // A configuration fills columns 5 to 8; a missing one stores NULL in all four,
                // which the readers turn back into a null configuration.
                final RecorderConfiguration configuration = value.getConfiguration();
                if (configuration != null) {
                    final Integer _tmp;
                    // highAccuracy is stored as 1 or 0 because SQLite has no boolean storage type;
                    // the readers treat any nonzero value as true.
                    _tmp = configuration.getHighAccuracy() ? 1 : 0;
                    stmt.bindLong(5, (long)_tmp);
                    stmt.bindDouble(6, configuration.getDistanceFilter());
                    stmt.bindLong(7, configuration.getTimeFilter());
                    stmt.bindLong(8, configuration.getWorkingPeriod());
                } else {
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                }
            }
        };
        this.deletionAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Recorder>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Recorder` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Recorder value) {
                // A Recorder whose id matches no row deletes nothing and raises no error.
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Recorder>(database) {
            @Override
            public String createQuery() {
                // Sets every column, id included, and selects the row by id, so the row keeps its
                // key. Under OR ABORT a constraint failure throws rather than applying part of the
                // change.
                return "UPDATE OR ABORT `Recorder` SET `id` = ?,`identifier` = ?,`attributes` = ?,`status` = ?,`highAccuracy` = ?,`distanceFilter` = ?,`timeFilter` = ?,`workingPeriod` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Recorder value) {
                // Bindings 1 to 8 mirror the insert binder column for column; changing one binder
                // without the other makes inserts and updates store different layouts.
                stmt.bindLong(1, value.getId());
                if (value.getIdentifier() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIdentifier());
                }
                if (value.getAttributes() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAttributes());
                }
                final String statusTmp = statusConverter.fromRecorderStatus(value.getStatus());
                if (statusTmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, statusTmp);
                }
                final RecorderConfiguration configuration = value.getConfiguration();
                if (configuration != null) {
                    final Integer _tmp;
                    _tmp = configuration.getHighAccuracy() ? 1 : 0;
                    stmt.bindLong(5, (long)_tmp);
                    stmt.bindDouble(6, configuration.getDistanceFilter());
                    stmt.bindLong(7, configuration.getTimeFilter());
                    stmt.bindLong(8, configuration.getWorkingPeriod());
                } else {
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                }
                // Placeholder 9 is the WHERE id and gets the same value as placeholder 1, so SET
                // id = ? never moves the row to a new key.
                stmt.bindLong(9, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Lowercase recorder names the same table as `Recorder`, since SQLite table names
                // ignore case.
                final String query = "DELETE FROM recorder";
                return query;
            }
        };
    }
    
    @Override
    public Object getAll(Continuation<? super List<Recorder>> continuation) {
        final String query = "SELECT * FROM recorder";
        // Zero bind arguments; the pooled query is released in the Callable's finally block after
        // the cursor closes.
        final RoomSQLiteQuery query_2 = RoomSQLiteQuery.acquire(query, 0);
        return androidx.room.CoroutinesRoom.execute(database, false, new Callable<List<Recorder>>() {
            @Override
            public List<Recorder> call() {
                // false skips copying the cursor into memory first, and null passes no
                // cancellation signal.
                final Cursor cursor = androidx.room.util.DBUtil.query(database, query_2, false, null);
                try {
                    // Indexes are resolved by name once, before the loop; a missing column throws
                    // and nothing is returned.
                    final int columnIndexId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int columnIndexIdentifier = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "identifier");
                    final int columnIndexAttributes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "attributes");
                    final int colIndexStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    final int colIndexHighAccuracy = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "highAccuracy");
                    final int colIndexDistanceFilter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "distanceFilter");
                    final int colIndexTimeFilter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timeFilter");
                    final int colIndexWorkingPeriod = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "workingPeriod");
                    // Sized to the row count; an empty table gives an empty list, not null.
                    final List<Recorder> result = new ArrayList<Recorder>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        final int columnIndexIdentifier_tmp = cursor.getInt(columnIndexId);
                        final String columnIndexIdentifier_tmp_2 = cursor.getString(columnIndexIdentifier);
                        final String columnIndexAttributes_tmp = cursor.getString(columnIndexAttributes);
                        // The raw status text goes back through the same converter that produced
                        // it on write.
                        final String colIndexStatus_tmp = cursor.getString(colIndexStatus);
                        final Recorder.RecorderStatus colIndexStatus_tmp_2 = statusConverter.toRecorderStatus(colIndexStatus_tmp);
                        // The configuration stays null when all of its columns are null
                        RecorderConfiguration recorderConfiguration_tmp = null;
                        // Example: a row written from a null configuration has NULL in all four
                        // columns and gives null. A row holding 1, 25.0, 10, 60 gives highAccuracy
                        // true, distance filter 25.0, time filter 10 and working period 60.
                        if (!cursor.isNull(colIndexHighAccuracy) || !cursor.isNull(colIndexDistanceFilter) || !cursor.isNull(colIndexTimeFilter) || !cursor.isNull(colIndexWorkingPeriod)) {
                            final int colIndexHighAccuracy_tmp;
                            colIndexHighAccuracy_tmp = cursor.getInt(colIndexHighAccuracy);
                            // 1 becomes true and 0 false, matching how the binders store the flag.
                            final boolean colIndexHighAccuracy_tmp_2 = colIndexHighAccuracy_tmp != 0;
                            final float colIndexDistanceFilter_tmp = cursor.getFloat(colIndexDistanceFilter);
                            final int colIndexTimeFilter_tmp = cursor.getInt(colIndexTimeFilter);
                            final int colIndexWorkingPeriod_tmp = cursor.getInt(colIndexWorkingPeriod);
                            recorderConfiguration_tmp = new RecorderConfiguration(colIndexHighAccuracy_tmp_2, colIndexDistanceFilter_tmp, colIndexTimeFilter_tmp, colIndexWorkingPeriod_tmp);
                        }

                        // The constructor takes id, identifier, configuration, attributes, status,
                        // which is not the column order, so the arguments must be matched by
                        // meaning.
                        result.add(new Recorder(columnIndexIdentifier_tmp, columnIndexIdentifier_tmp_2, recorderConfiguration_tmp, columnIndexAttributes_tmp, colIndexStatus_tmp_2));
                    }
                    return result;
                } finally {
                    cursor.close();
                    query_2.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getByIdentifier(String identifier, Continuation<? super Recorder> continuation) {
        final String query = "SELECT * FROM recorder where identifier = ?";
        // One bind argument, set here before the Callable runs; the query object carries that
        // binding into it.
        final RoomSQLiteQuery query_2 = RoomSQLiteQuery.acquire(query, 1);
        // A null identifier is bound as NULL, and identifier = NULL is never true in SQL, so such
        // a lookup finds no row and yields null.
        if (identifier == null) {
            query_2.bindNull(1);
        } else {
            query_2.bindString(1, identifier);
        }
        // false makes this a plain read with no surrounding transaction.
        return androidx.room.CoroutinesRoom.execute(database, false, new Callable<Recorder>() {
            @Override
            public Recorder call() {
                final Cursor cursor = androidx.room.util.DBUtil.query(database, query_2, false, null);
                try {
                    final int columnIndexId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int columnIndexIdentifier = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "identifier");
                    final int columnIndexAttributes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "attributes");
                    final int colIndexStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    final int colIndexHighAccuracy = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "highAccuracy");
                    final int colIndexDistanceFilter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "distanceFilter");
                    final int colIndexTimeFilter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timeFilter");
                    final int colIndexWorkingPeriod = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "workingPeriod");
                    Recorder recorder_tmp = null;
                    // Only the first row is read. With no ORDER BY, which of several rows sharing
                    // an identifier comes first is not defined, and with no rows the method
                    // returns null.
                    if (cursor.moveToFirst()) {
                        final int columnIndexIdentifier_tmp;
                        columnIndexIdentifier_tmp = cursor.getInt(columnIndexId);
                        final String columnIndexIdentifier_tmp_2 = cursor.getString(columnIndexIdentifier);
                        final String columnIndexAttributes_tmp = cursor.getString(columnIndexAttributes);
                        final String colIndexStatus_tmp = cursor.getString(colIndexStatus);
                        final Recorder.RecorderStatus colIndexStatus_tmp_2 = statusConverter.toRecorderStatus(colIndexStatus_tmp);
                        // The configuration stays null when all of its columns are null
                        RecorderConfiguration recorderconfiguration_tmp = null;
                        // The configuration is rebuilt exactly as in getAll, so both readers
                        // return the same Recorder for the same row.
                        if (!cursor.isNull(colIndexHighAccuracy) || !cursor.isNull(colIndexDistanceFilter) || !cursor.isNull(colIndexTimeFilter) || !cursor.isNull(colIndexWorkingPeriod)) {
                            final int colIndexHighAccuracy_tmp;
                            colIndexHighAccuracy_tmp = cursor.getInt(colIndexHighAccuracy);
                            final boolean colIndexHighAccuracy_tmp_2 = colIndexHighAccuracy_tmp != 0 ? true : false;
                            final float colIndexDistanceFilter_tmp = cursor.getFloat(colIndexDistanceFilter);
                            final int colIndexTimeFilter_tmp = cursor.getInt(colIndexTimeFilter);
                            final int colIndexWorkingPeriod_tmp = cursor.getInt(colIndexWorkingPeriod);
                            recorderconfiguration_tmp = new RecorderConfiguration(colIndexHighAccuracy_tmp_2, colIndexDistanceFilter_tmp, colIndexTimeFilter_tmp, colIndexWorkingPeriod_tmp);
                        }
                        // Built only inside the moveToFirst branch, so an empty result leaves
                        // recorder_tmp null.
                        recorder_tmp = new Recorder(columnIndexIdentifier_tmp, columnIndexIdentifier_tmp_2, recorderconfiguration_tmp, columnIndexAttributes_tmp, colIndexStatus_tmp_2);
                    }
                    return recorder_tmp;
                } finally {
                    cursor.close();
                    // The pooled query, with its binding, is released even when reading throws.
                    query_2.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final Recorder recorder, Continuation<? super Unit> continuation) {
        // Runs in a transaction; a failed insert, such as an OR ABORT conflict, throws past
        // setTransactionSuccessful, and endTransaction then rolls back.
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    insertionAdapter.insert(recorder);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final Recorder recorder, Continuation<? super Unit> continuation) {
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    // handle returns the changed-row count, which is dropped here. Updating a
                    // Recorder whose id is not stored therefore completes normally with no change.
                    updateAdapter.handle(recorder);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final Recorder[] recorders, Continuation<? super Unit> continuation) {
        // All the deletes share one transaction: either every matching row goes or, if one throws,
        // none do. An empty array runs no statements.
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    deletionAdapter.handleMultiple(recorders);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Acquired before the transaction and released in finally after it, so the pooled
                // statement is returned even when the delete throws.
                final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    // Removes every Recorder row, whatever its id or status.
                    stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteAllStatement.release(stmt);
                }
            }
        }, continuation);
    }
}
