package com.lanritec.mobileclient.web.locationrecorder.storage.converters

import androidx.room.TypeConverter
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder

/**
 * Simple utility enum converter. Used to store enums like Recorder.RecorderStatus in the database.
 */
internal class RecorderStatusConverter {

    @TypeConverter
    fun fromRecorderStatus(value: Recorder.RecorderStatus): String {
        return value.name
    }

    @TypeConverter
    fun toRecorderStatus(value: String): Recorder.RecorderStatus {
        // enumValueOf throws IllegalArgumentException for a stored name that matches no constant,
        // so renaming a constant breaks rows already written.
        return enumValueOf(value)
    }
}
