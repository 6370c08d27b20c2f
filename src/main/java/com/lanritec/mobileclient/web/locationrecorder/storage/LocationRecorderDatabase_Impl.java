/*
 * Room database for two tables, Location and Recorder. createOpenHelper wraps a RoomOpenHelper
 * delegate in the helper made by the configured factory. The delegate creates and drops the
 * tables, checks the live schema against the expected TableInfo, and passes create, open and
 * destructive-migration events to the registered callbacks. createInvalidationTracker watches both
 * tables, and onOpen starts that tracker on the opened connection. The DAO getters each build one
 * instance on first use. clearAllTables empties both tables in one transaction, then checkpoints
 * the write-ahead log and vacuums the file.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanritec.mobileclient.web.locationrecorder.storage.dao.LocationDao;
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.LocationDaoImpl;
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.RecorderDao;
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.RecorderDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation for the Location and Recorder tables. The schema here, the validation in
 * onValidateSchema() and the identity hash must all agree.
 */
public final class LocationRecorderDatabase_Impl extends LocationRecorderDatabase {

    /**
     * locationDao() creates this on first use. It is volatile so that a DAO stored under the lock
     * is seen by threads that read it without the lock.
     */
    private volatile LocationDao locationDao;
    /**
     * recorderDao() fills this with the same double-checked scheme as locationDao.
     */
    private volatile RecorderDao recorderDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views, so both maps are empty and only the two
        // named tables are tracked.
        final HashMap<String, String> shadowTables = new HashMap<>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // Observers are notified by these table names, so they must match the names used in
        // createAllTables().
        return new InvalidationTracker(this, shadowTables, viewTables, "Location",
                "Recorder");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(
            DatabaseConfiguration config) {
        // The two strings after the delegate are the identity hash and a legacy hash. The identity
        // hash must equal the value written to room_master_table in createAllTables().
        final RoomOpenHelper callback;
        // Version 2 of the schema, as declared on LocationRecorderDatabase. Raising it needs a
        // migration, since the builder sets no destructive fallback.
        callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {

            // Runs on a new database. Because every statement uses IF NOT EXISTS, a table or index
            // that is already present is left alone.
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every column is NOT NULL, and id is an autoincrementing primary key; this must
                // match the Location TableInfo built in onValidateSchema().
                db.execSQL("CREATE TABLE IF NOT EXISTS `Location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `altitudeAccuracy` REAL NOT NULL, `bearing` REAL NOT NULL, `speed` REAL NOT NULL)");
                // attributes is the only nullable column, which matches the false flag in
                // onValidateSchema().
                db.execSQL("CREATE TABLE IF NOT EXISTS `Recorder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identifier` TEXT NOT NULL, `attributes` TEXT, `status` TEXT NOT NULL, `highAccuracy` INTEGER NOT NULL, `distanceFilter` REAL NOT NULL, `timeFilter` INTEGER NOT NULL, `workingPeriod` INTEGER NOT NULL)");
                // SQLite rejects a second Recorder row with the same identifier, and validation
                // expects this index by this name with unique set to true.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Recorder_identifier` ON `Recorder` (`identifier`)");
                // room_master_table keeps the schema identity hash, which Room compares on open to
                // detect a schema that doesn't match this code.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps a single row, so running this again
                // overwrites the hash instead of adding a row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e7b4bf4e04d1f87763b19392d7577e5f')");
            }

            // Used for destructive migration. Dropping each table also drops its indexes, and then
            // every callback gets onDestructiveMigration.
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `Location`");
                db.execSQL("DROP TABLE IF EXISTS `Recorder`");
                // Callbacks are called by index in list order, with the size read once before the
                // loop.
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            // Only passes the create event to the callbacks, in list order, because the tables
            // come from createAllTables.
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored before internalInitInvalidationTracker(db) and the callbacks
                // run, so both can use it.
                mDatabase = db;
                // Starts change tracking on this connection, so later writes to Location or
                // Recorder reach their observers.
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            // Nothing to restore after migration, because this schema creates no FTS tables whose
            // triggers onPreMigrate would drop.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {}

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before validation in onValidateSchema().
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Builds the expected TableInfo for each table and compares it with the one read from
            // the live database. The first table that differs returns an invalid result whose
            // message lists both, and a valid result is returned only when both tables match.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(9);
                // The arguments are name, type, NOT NULL, position in the primary key (1 for id
                // and 0 for every other column), and no default value, followed by a trailing
                // flag.
                _columnsLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLocation.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                _columnsLocation.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
                _columnsLocation.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, 1));
                _columnsLocation.put("altitudeAccuracy", new TableInfo.Column("altitudeAccuracy", "REAL", true, 0, null, 1));
                _columnsLocation.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0, null, 1));
                _columnsLocation.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
                // Location has no foreign keys and no indices, so both expected sets are empty.
                final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLocation = new TableInfo("Location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
                final TableInfo _existingLocation = TableInfo.read(db, "Location");
                // Any difference in columns, types, nullability, keys or indices fails validation
                // here.
                if (!_infoLocation.equals(_existingLocation)) {
                    // This message names the entity class and shows the expected and found
                    // schemas, so a mismatch can be traced.
                    return new RoomOpenHelper.ValidationResult(false, "Location(com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location).\n"
                            + " Expected:\n" + _infoLocation + "\n"
                            + " Found:\n" + _existingLocation);
                }
                final HashMap<String, TableInfo.Column> _columnsRecorder = new HashMap<String, TableInfo.Column>(8);
                _columnsRecorder.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsRecorder.put("identifier", new TableInfo.Column("identifier", "TEXT", true, 0, null, 1));
                _columnsRecorder.put("attributes", new TableInfo.Column("attributes", "TEXT", false, 0, null, 1));
                _columnsRecorder.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsRecorder.put("highAccuracy", new TableInfo.Column("highAccuracy", "INTEGER", true, 0, null, 1));
                _columnsRecorder.put("distanceFilter", new TableInfo.Column("distanceFilter", "REAL", true, 0, null, 1));
                _columnsRecorder.put("timeFilter", new TableInfo.Column("timeFilter", "INTEGER", true, 0, null, 1));
                _columnsRecorder.put("workingPeriod", new TableInfo.Column("workingPeriod", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRecorder = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRecorder = new HashSet<TableInfo.Index>(1);
                // The expected index is unique, on the single column identifier, and must agree
                // with the CREATE UNIQUE INDEX statement in createAllTables().
                _indicesRecorder.add(new TableInfo.Index("index_Recorder_identifier", true, Arrays.asList("identifier")));
                final TableInfo _infoRecorder = new TableInfo("Recorder", _columnsRecorder, _foreignKeysRecorder, _indicesRecorder);
                final TableInfo _existingRecorder = TableInfo.read(db, "Recorder");
                if (!_infoRecorder.equals(_existingRecorder)) {
                    return new RoomOpenHelper.ValidationResult(false, "Recorder(com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder).\n"
                            + " Expected:\n" + _infoRecorder + "\n"
                            + " Found:\n" + _existingRecorder);
                }
                // Reached only when both tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e7b4bf4e04d1f87763b19392d7577e5f", "c82e2ab3ce9e20d9587b941ea27d4813");
        // The database file is named config.name, and its open-time events are routed through the
        // RoomOpenHelper built above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build();
        // The configured factory decides which SQLite helper is actually used.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Removes every row from both tables but keeps the schema, then shrinks the file.
     */
    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, because the
        // work below blocks on disk.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together or not at all; if one throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Location`");
            _db.execSQL("DELETE FROM `Recorder`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally even after a failed delete. The checkpoint moves the WAL contents
            // into the main file before VACUUM, and its cursor is closed at once because the
            // result is not used.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so it is skipped when an outer
            // transaction is still open, for example when this is called from within another
            // transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * The unsynchronized read returns the cached DAO quickly, and the second null check inside the
     * lock stops two threads from each creating one, so every caller gets the same instance.
     */
    @Override
    public LocationDao locationDao() {
        if (locationDao != null) {
            return locationDao;
        } else {
            synchronized(this) {
                if (locationDao == null) {
                    locationDao = new LocationDaoImpl(this);
                }
                return locationDao;
            }
        }
    }

    /**
     * Uses the same double-checked scheme as locationDao() and locks on the same database object.
     */
    @Override
    public RecorderDao recorderDao() {
        if (recorderDao != null) {
            return recorderDao;
        } else {
            synchronized(this) {
                if (recorderDao == null) {
                    recorderDao = new RecorderDaoImpl(this);
                }
                return recorderDao;
            }
        }
    }
}
