/*
 * Stores and reads Location rows through Room against one RoomDatabase. Each public method wraps
 * its work in a Callable and hands it to CoroutinesRoom.execute, so the caller suspends until the
 * work finishes. The constructor builds three reusable statements up front: a nine-column insert,
 * a delete by id and a delete of every row. The write methods share these statements and wrap each
 * one in an explicit transaction. getAll runs a pooled query without a transaction and maps each
 * cursor row back into a Location by column name.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class LocationDaoImpl implements LocationDao {
    private final RoomDatabase database;

    /**
     * Compiled once and reused for every insert; it binds a Location onto the nine placeholders in
     * createQuery.
     */
    private final EntityInsertionAdapter<Location> insertionAdapter;

    /**
     * Pooled DELETE with no arguments; clear must acquire it and release it even when the delete
     * fails.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Deletes one row per Location, matched on id only; the Location's other fields are ignored.
     */
    private final androidx.room.EntityDeletionOrUpdateAdapter<Location> deletionAdapter;

    public LocationDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Location>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL when the bound id is 0, so a Location built with id 0
                // gets a key chosen by SQLite. Any other id is inserted as given, and OR ABORT
                // makes a conflicting id fail the statement and throw.
                return "INSERT OR ABORT INTO `Location` (`id`,`timestamp`,`latitude`,`longitude`,`altitude`,`accuracy`,`altitudeAccuracy`,`bearing`,`speed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Location value) {
                // Placeholder indexes are 1-based and follow the column list in createQuery, so id
                // goes to 1 and speed to 9. Reordering only one side stores values in the wrong
                // columns.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getTimestamp());
                stmt.bindDouble(3, value.getLatitude());
                stmt.bindDouble(4, value.getLongitude());
                stmt.bindDouble(5, value.getAltitude());
                stmt.bindDouble(6, value.getAccuracy());
                stmt.bindDouble(7, value.getAltitudeAccuracy());
                stmt.bindDouble(8, value.getBearing());
                stmt.bindDouble(9, value.getSpeed());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Lowercase location names the same table as `Location`, because SQLite table
                // names are case-insensitive.
                final String query = "DELETE FROM location";
                return query;
            }
        };
        this.deletionAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Location>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Location` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Location value) {
                // Only the id is bound; a Location whose id matches no row deletes nothing and
                // raises no error.
                stmt.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public Object delete(final List<Location> locations, Continuation<? super Unit> continuation) {
        // All the deletes run in one transaction, so either every listed row goes or, if one
        // statement throws, none do. An empty list commits an empty transaction.
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    deletionAdapter.handleMultiple(locations);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final Location location, Continuation<? super Unit> continuation) {
        // true tells Room the block writes inside a transaction, so it is dispatched on Room's
        // transaction executor; a failure reaches the coroutine as an exception.
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    // If the insert throws, for example on an OR ABORT conflict,
                    // setTransactionSuccessful is skipped and endTransaction in the finally block
                    // rolls the transaction back.
                    insertionAdapter.insert(location);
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
                // Acquired before the transaction starts and released in the finally block after
                // it ends, so the shared statement returns to the pool even when the delete
                // throws.
                final SupportSQLiteStatement stmp = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    stmp.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteAllStatement.release(stmp);
                }
            }
        }, continuation);
    }

    @Override
    public Object getAll(Continuation<? super List<Location>> continuation) {
        final String query = "SELECT * FROM location";
        // A pooled query with zero bind arguments, acquired here and released inside the Callable
        // once the cursor is closed.
        final RoomSQLiteQuery query_2 = RoomSQLiteQuery.acquire(query, 0);
        return androidx.room.CoroutinesRoom.execute(database, false, new Callable<List<Location>>() {
            @Override
            public List<Location> call() {
                // false means the cursor is not copied into memory first; null means no
                // cancellation signal.
                final Cursor cursor = androidx.room.util.DBUtil.query(database, query_2, false, null);
                try {
                    // Indexes are resolved by name, so the table's column order does not matter; a
                    // missing column throws before any row is read.
                    final int columnIndexId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int colIndexTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    final int colIndexLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
                    final int colIndexLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
                    final int colIndexAltitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
                    final int colIndexAccuracy = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
                    final int colIndexAltitudeAccuracy = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "altitudeAccuracy");
                    final int colIndexBearing = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "bearing");
                    final int colIndexSpeed = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "speed");
                    // Sized to the row count; an empty table yields an empty list, never null.
                    final List<Location> result = new ArrayList<Location>(cursor.getCount());
                    while(cursor.moveToNext()) {
                        final int locationId = cursor.getInt(columnIndexId);
                        final long timestamp = cursor.getLong(colIndexTimestamp);
                        final double latitude = cursor.getDouble(colIndexLatitude);
                        final double longitude = cursor.getDouble(colIndexLongitude);
                        final double altitude = cursor.getDouble(colIndexAltitude);
                        // The last four fields are read as float although insert wrote them with
                        // bindDouble, so they come back at float precision.
                        final float accuracy = cursor.getFloat(colIndexAccuracy);
                        final float altitudeAccuracy = cursor.getFloat(colIndexAltitudeAccuracy);
                        final float bearing = cursor.getFloat(colIndexBearing);
                        final float speed = cursor.getFloat(colIndexSpeed);
                        result.add(new Location(locationId, timestamp, latitude, longitude, altitude, accuracy, altitudeAccuracy, bearing, speed));
                    }
                    return result;
                } finally {
                    // The cursor is closed before the pooled query is released, on both the normal
                    // and the failing path.
                    cursor.close();
                    query_2.release();
                }
            }
        }, continuation);
    }
}
