package com.lanritec.mobileclient.web.locationrecorder.storage;

import androidx.room.i_2;
import androidx.room.n;
import androidx.room.w.f_2;

import com.lanritec.mobileclient.web.locationrecorder.storage.dao.LocationDao;
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.LocationDaoImpl;
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.RecorderDao;
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.RecorderDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation for the Location and Recorder tables. The schema here, the validation in g()
 * and the identity hash must all agree.
 */
public final class LocationRecorderDatabase_Impl extends LocationRecorderDatabase {

    /**
     * Volatile so the double-checked lazy creation below publishes a fully built DAO to other
     * threads.
     */
    private volatile LocationDao locationDao;
    private volatile RecorderDao recorderDao;

    @Override
    protected i_2 e() {
        final HashMap<String, String> shadowTables = new HashMap<>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // Lists the tables that observers can be told about. No shadow or view tables are used.
        return new i_2(this, shadowTables, viewTables, "Location",
                "Recorder");
    }

    @Override
    protected b.s.a.c_2 f(
            androidx.room.c_2 config) {
        final n callback;
        // Version 1 of the schema. Raising it needs a migration, or Room takes the destructive
        // path in b().
        callback = new n(config, new n.a(1) {

            @Override
            public void a(b.s.a.b_2 db) {
                // Every column is NOT NULL, so inserts without a value for any field fail.
                db.d("CREATE TABLE IF NOT EXISTS `Location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `altitudeAccuracy` REAL NOT NULL, `bearing` REAL NOT NULL, `speed` REAL NOT NULL)");
                // attributes is the only nullable column, which matches the false flag in g().
                db.d("CREATE TABLE IF NOT EXISTS `Recorder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identifier` TEXT NOT NULL, `attributes` TEXT, `status` TEXT NOT NULL, `highAccuracy` INTEGER NOT NULL, `distanceFilter` REAL NOT NULL, `timeFilter` INTEGER NOT NULL, `workingPeriod` INTEGER NOT NULL)");
                // Unique index: a second Recorder with the same identifier breaks the constraint
                // on insert.
                db.d("CREATE UNIQUE INDEX IF NOT EXISTS `index_Recorder_identifier` ON `Recorder` (`identifier`)");
                db.d("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash that Room compares on open. It must equal the first
                // hash passed to the callback.
                db.d("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e7b4bf4e04d1f87763b19392d7577e5f')");
            }

            @Override
            public void b(b.s.a.b_2 db) {
                // Both tables are dropped and all recorded data is lost. Registered callbacks are
                // then given the chance to react.
                db.d("DROP TABLE IF EXISTS `Location`");
                db.d("DROP TABLE IF EXISTS `Recorder`");
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).b(db);
                    }
                }
            }

            @Override
            protected void c(b.s.a.b_2 db) {
                // Runs after the tables have been created, so callbacks see the fresh schema.
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).a(db);
                    }
                }
            }

            @Override
            public void d(b.s.a.b_2 db) {
                // The database is stored before p(db) and the callbacks run, so both can use it.
                a_4 = db;
                p(db);
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).c(db);
                    }
                }
            }

            @Override
            public void e(b.s.a.b_2 db) {}

            @Override
            public void f(b.s.a.b_2 db) {
                // Runs before validation in g().
                androidx.room.w.c_2.a(db);
            }

            @Override
            protected n.b_2 g(b.s.a.b_2 db) {
                // Must mirror the CREATE TABLE statement exactly. A mismatch in type, nullability
                // or primary key position fails validation.
                final HashMap<String, f_2.a> _columnsLocation = new HashMap<String, f_2.a>(9);
                _columnsLocation.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsLocation.put("timestamp", new f_2.a("timestamp", "INTEGER", true, 0, null, 1));
                _columnsLocation.put("latitude", new f_2.a("latitude", "REAL", true, 0, null, 1));
                _columnsLocation.put("longitude", new f_2.a("longitude", "REAL", true, 0, null, 1));
                _columnsLocation.put("altitude", new f_2.a("altitude", "REAL", true, 0, null, 1));
                _columnsLocation.put("accuracy", new f_2.a("accuracy", "REAL", true, 0, null, 1));
                _columnsLocation.put("altitudeAccuracy", new f_2.a("altitudeAccuracy", "REAL", true, 0, null, 1));
                _columnsLocation.put("bearing", new f_2.a("bearing", "REAL", true, 0, null, 1));
                _columnsLocation.put("speed", new f_2.a("speed", "REAL", true, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysLocation = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesLocation = new HashSet<f_2.d_2>(0);
                final f_2 _infoLocation = new f_2("Location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
                final f_2 _existingLocation = f_2.a(db, "Location");
                // Returns at the first table that differs, so a report for Recorder is produced
                // only when Location matches.
                if (!_infoLocation.equals(_existingLocation)) {
                    return new n.b_2(false, "Location(com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location).\n"
                            + " Expected:\n" + _infoLocation + "\n"
                            + " Found:\n" + _existingLocation);
                }
                final HashMap<String, f_2.a> _columnsRecorder = new HashMap<String, f_2.a>(8);
                _columnsRecorder.put("id", new f_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsRecorder.put("identifier", new f_2.a("identifier", "TEXT", true, 0, null, 1));
                _columnsRecorder.put("attributes", new f_2.a("attributes", "TEXT", false, 0, null, 1));
                _columnsRecorder.put("status", new f_2.a("status", "TEXT", true, 0, null, 1));
                _columnsRecorder.put("highAccuracy", new f_2.a("highAccuracy", "INTEGER", true, 0, null, 1));
                _columnsRecorder.put("distanceFilter", new f_2.a("distanceFilter", "REAL", true, 0, null, 1));
                _columnsRecorder.put("timeFilter", new f_2.a("timeFilter", "INTEGER", true, 0, null, 1));
                _columnsRecorder.put("workingPeriod", new f_2.a("workingPeriod", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysRecorder = new HashSet<f_2.b_2>(0);
                // The unique identifier index is part of the expected schema. Dropping it from the
                // table makes validation fail.
                final HashSet<f_2.d_2> _indicesRecorder = new HashSet<f_2.d_2>(1);
                _indicesRecorder.add(new f_2.d_2("index_Recorder_identifier", true, Arrays.asList("identifier")));
                final f_2 _infoRecorder = new f_2("Recorder", _columnsRecorder, _foreignKeysRecorder, _indicesRecorder);
                final f_2 _existingRecorder = f_2.a(db, "Recorder");
                if (!_infoRecorder.equals(_existingRecorder)) {
                    return new n.b_2(false, "Recorder(com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder).\n"
                            + " Expected:\n" + _infoRecorder + "\n"
                            + " Found:\n" + _existingRecorder);
                }
                // Valid only when both tables match what is expected.
                return new n.b_2(true, null);
            }
        }, "e7b4bf4e04d1f87763b19392d7577e5f", "c82e2ab3ce9e20d9587b941ea27d4813");
        final b.s.a.c_2.b_2 _sqliteConfig = b.s.a.c_2.b_2.a(config.b)
                .c(config.c)
                .b(callback)
                .a();
        // The helper is built by the factory from the config, so the open helper in use is decided
        // by the caller's configuration.
        final b.s.a.c_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public LocationDao locationDao() {
        // The fast path avoids locking once the DAO exists. The lock below ensures only one
        // instance is ever created.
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

    @Override
    public RecorderDao recorderDao() {
        // Same lazy, locked creation as locationDao(), and it shares the same monitor.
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
