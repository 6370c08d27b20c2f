package com.lanritec.mobileclient.web.locationrecorder.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Data class used by the locations table of the database
 */
@Entity(tableName = "locations")
internal data class Location(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val altitudeAccuracy: Float,
    val bearing: Float,
    val speed: Float
)
