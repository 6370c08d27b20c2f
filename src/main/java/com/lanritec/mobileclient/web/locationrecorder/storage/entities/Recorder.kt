package com.lanritec.mobileclient.web.locationrecorder.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Data class used by the recorders table of the database
 */
@Entity(tableName = "recorders")
internal data class Recorder(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    val identifier: String,
    val configuration: RecorderConfiguration,
    val attributes: String? = null,
    val status: RecorderStatus
) {
    /**
     * Helper method used to get the recorder in a map format.
     */
    fun toMap() = mapOf(
        "identifier" to identifier,
        "configuration" to configuration.toMap(),
        "attributes" to attributes,
        "status" to status.name
    )

    /**
     * Enum used to represent all possible recorder statuses.
     *
     * @param supportedActions List of all valid actions available for the current status
     */
    internal enum class RecorderStatus(val supportedActions: List<RecorderAction>) {
        // A status's supportedActions must agree with the targetStatus values in RecorderAction;
        // REMOVED allows no action, so it is terminal.
        RECORDING(
            listOf(
                RecorderAction.PAUSE,
                RecorderAction.STOP,
                RecorderAction.REMOVE
            )
        ),
        STOPPED(
            listOf(
                RecorderAction.START,
                RecorderAction.REMOVE
            )
        ),
        PAUSED(
            listOf(
                RecorderAction.RESUME,
                RecorderAction.STOP,
                RecorderAction.REMOVE
            )
        ),
        REMOVED(listOf());
    }

    /**
     * Enum used to model all possible recorder actions.
     *
     * @param targetStatus String representing the target status that the recorder will be in once the action is completed
     */
    enum class RecorderAction(val targetStatus: String) {
        /**
         * Target statuses are plain strings and must match RecorderStatus constant names exactly;
         * START and RESUME both lead to RECORDING.
         */
        START("RECORDING"),
        STOP("STOPPED"),
        PAUSE("PAUSED"),
        RESUME("RECORDING"),
        REMOVE("REMOVED")
    }
}
