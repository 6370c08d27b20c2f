/*
 * Provides one process-wide Room database holding the locations and recorders tables and hands out
 * a DAO for each. getDatabase builds it lazily from the application context, using a volatile
 * field and a lock, so every caller shares whichever instance is currently open.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanritec.mobileclient.web.locationrecorder.storage.converters.RecorderStatusConverter
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.LocationDao
import com.lanritec.mobileclient.web.locationrecorder.storage.dao.RecorderDao
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import splitties.init.appCtx

/**
 * Raising the version needs a migration added to the builder, because none is registered there.
 */
@Database(
    entities = [Location::class, Recorder::class],
    version = 2
)
/**
 * Statuses are stored by enum name, so renaming a RecorderStatus constant makes enumValueOf throw
 * when older rows are read.
 */
@TypeConverters(value = [RecorderStatusConverter::class])
internal abstract class LocationRecorderDatabase : RoomDatabase() {

    abstract fun locationDao(): LocationDao
    abstract fun recorderDao(): RecorderDao

    companion object {
        /**
         * Volatile makes an instance built inside the lock visible to the unlocked first check on
         * other threads.
         */
        @Volatile
        private var instance: LocationRecorderDatabase? = null

        fun getDatabase(): LocationRecorderDatabase {
            // Copying the field to a local means the fast path tests one snapshot without taking
            // the lock.
            val currentInstance = instance
            // A closed database is rebuilt as well as a missing one
            if (currentInstance == null || !currentInstance.isOpen) {
                // The null and open check is repeated inside the lock, so only one thread builds
                // a new database and the others reuse it.
                synchronized(this) {
                    val lockedInstance = instance
                    if (lockedInstance == null || !lockedInstance.isOpen) {
                        instance = Room.databaseBuilder(
                            appCtx,
                            LocationRecorderDatabase::class.java,
                            "locationRecorder.db"
                        ).build()
                    }
                }
            }
            // The field is read again after the lock. It can only be null here if another thread
            // cleared it.
            return instance ?: throw AssertionError("Database set to null by another thread")
        }
    }
}
