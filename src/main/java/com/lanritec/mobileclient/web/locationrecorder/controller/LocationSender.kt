package com.lanritec.mobileclient.web.locationrecorder.controller

import androidx.annotation.WorkerThread
import com.lanritec.mobile.offline.clientstore.model.Action
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.locationrecorder.storage.LocationRecorderDatabase
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder

class LocationSender internal constructor(private val db: LocationRecorderDatabase, private val actionConsumer: (Action) -> Unit) {

   private val mapper = LocationDataMapper()

    /**
     * Flushes recorded locations from database, creates one batch action with all of them for
     * every recording recorder and passes it to the action consumer. Does nothing when there are
     * no new locations.
     */
    @WorkerThread
    suspend fun flush() {
        // Locations are not tied to a recorder, so every recording recorder receives the full
        // list.
        val locations = db.locationDao().getAll()
        if (locations.isEmpty()) return

        Logger.debug("LocationSender", "Found ${locations.size} new locations")

        // The locations read are deleted even when no recorder is recording, so they are dropped
        // rather than kept for later.
        db.recorderDao().getAll().also{ recorders ->
            recorders.filter {
                    it.status == Recorder.RecorderStatus.RECORDING
                }.map {
                    mapper.buildBatchAction(it, locations)
                }.forEach{
                    actionConsumer.invoke(it)
                }
            // Runs after every action has been passed on; if the consumer throws, the locations
            // stay stored for the next flush. Only the rows read are deleted, so locations stored
            // meanwhile are sent by the next flush.
            db.locationDao().delete(locations)
        }
    }

    companion object LocationSenderCompanion
}
