package com.lanritec.mobileclient.web.locationrecorder.controller

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.locationrecorder.LocationRecorder
import com.lanritec.mobileclient.web.locationrecorder.storage.LocationRecorderDatabase
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.RecorderConfiguration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Central controller facade for all recorder changes.
 * Encapsulates persistence, service reconfiguration, and send task scheduling.
 *
 * Recorders are persisted in DB. The sender is flushed and the service is reconfigured
 * on each recorder change, see [updateRecorderStatus], [updateRecorderAttributes],
 * [deleteRecorder] and [deleteAll] for more details.
 *
 * These changes are serialized with a mutex, so that one change never runs
 * while another change (including its flush) is in progress.
 */
internal class LocationRecorderController(
    private val db: LocationRecorderDatabase,
    private val serviceManager: ServiceManager,
    private val sender: LocationSender,
    private val scheduler: LocationSenderScheduler
) {

    companion object {
        private const val TAG = "LocationRecorderController"
    }

    private val mutex = Mutex()
    /**
     * Listeners are called synchronously, in insertion order, from whichever coroutine changed the
     * status.
     */
    val listeners = mutableListOf<LocationRecorder.StatusObserver>()


    suspend fun getAllRecorders(): List<Recorder> {
        return db.recorderDao().getAll()
    }

    suspend fun getRecorderById(identifier: String): Recorder? {
        return db.recorderDao().getByIdentifier(identifier)
    }

    suspend fun createRecorder(identifier: String,
                               configuration: RecorderConfiguration,
                               attributes: String?): Recorder {
        val newRecorder = Recorder(
            identifier = identifier,
            configuration = configuration,
            attributes = attributes,
            status = Recorder.RecorderStatus.STOPPED
        )

        db.recorderDao().insert(newRecorder)
        // A new recorder always starts STOPPED. No flush, service reconfiguration or rescheduling
        // happens here until its status is changed.
        notifyStatusChanged(newRecorder)
        return newRecorder
    }

    suspend fun updateRecorderAttributes(identifier: String, attributes: String?) {
        mutex.withLock {
            // The lookup runs under the lock, so it sees the status a concurrent change wrote, and
            // an unknown identifier throws IllegalArgumentException before anything is flushed or
            // written.
            val currentRecorder = requireRecorderById(identifier)
            val updatedRecorder = currentRecorder.copy(attributes = attributes)
            flushSender()

            // Update DB first, then reconfigure the service based on the updated DB state
            db.recorderDao().update(updatedRecorder)
            reconfigureService()
            rescheduleSenderTask()
        }
    }

    suspend fun updateRecorderStatus(identifier: String,
                                     action: Recorder.RecorderAction) {
        mutex.withLock {
            val currentRecorder = requireRecorderById(identifier)
            // The action is checked under the lock against the stored status, so an unsupported
            // transition throws without flushing the sender or touching the DB.
            val updatedRecorder = applyAction(currentRecorder, action)

            // The flush happens before the DB write, so buffered locations are sent while the old
            // recorder set is still in place.
            flushSender()

            // Update DB first, then reconfigure the service based on the updated DB state
            db.recorderDao().update(updatedRecorder)
            notifyStatusChanged(updatedRecorder)
            reconfigureService()
            rescheduleSenderTask()
        }
    }

    suspend fun deleteRecorder(identifier: String) {
        mutex.withLock {
            val currentRecorder = requireRecorderById(identifier)
            // REMOVE is applied before deleting, so listeners receive the status the removed
            // recorder moves into.
            val updatedRecorder = applyAction(currentRecorder, Recorder.RecorderAction.REMOVE)
            flushSender()

            // Update DB first, then reconfigure the service based on the updated DB state
            db.recorderDao().delete(arrayOf(updatedRecorder))
            notifyStatusChanged(updatedRecorder)
            reconfigureService()
            rescheduleSenderTask()
        }
    }

    suspend fun deleteAll() {
        mutex.withLock {
            flushSender()

            // Update DB first, then reconfigure the service based on the updated DB state
            db.recorderDao().clear()
            reconfigureService()
            rescheduleSenderTask()
        }
    }

    suspend fun flushSender() {
        sender.flush()
    }

    suspend fun reconfigureService() {
        val allRecorders = getAllRecorders()
        try {
            serviceManager.reconfigure(allRecorders)
        } catch (ex: ServiceManager.ServiceException) {
            Logger.warning(
                TAG,
                "Unable to reconfigure location service. Stopping all running recorders"
            )

            // Try to stop all recorders on failure:
            stopAll(allRecorders)
            // The exception is rethrown after the recorders are stopped, so the caller still sees
            // the failure. The sender reschedule in the calling method is then skipped, and
            // withLock releases the mutex.
            throw ex
        }
    }

    internal suspend fun requireRecorderById(identifier: String): Recorder {
        return db.recorderDao().getByIdentifier(identifier) ?: throw IllegalArgumentException("Recorder '$identifier' does not exist")
    }

    suspend fun rescheduleSenderTask() {
        scheduler.updateSchedule(getAllRecorders())
    }

    private fun applyAction(recorder: Recorder, action: Recorder.RecorderAction): Recorder {
        // valueOf throws IllegalArgumentException if targetStatus names no RecorderStatus, and
        // this happens before the supported-action check.
        val newStatus = Recorder.RecorderStatus.valueOf(action.targetStatus)
        // Only actions listed by the current status are allowed; any other transition throws
        // IllegalStateException.
        if (!recorder.status.supportedActions.contains(action)) {
            throw IllegalStateException("Cannot update recorder '${recorder.identifier}' from ${recorder.status} to $newStatus status")
        }

        return recorder.copy(status = newStatus)
    }

    private fun notifyStatusChanged(recorder: Recorder) {
        Logger.debug(
            TAG,
            "Recorder '${recorder.identifier}' updated to status: ${recorder.status}"
        )

        listeners.forEach { listener ->
            listener.onStatusChanged(recorder.identifier, recorder.status)
        }
    }

    /**
     * Stops all recorders from the given list that are in active state (recording or paused).
     * Each state change is committed to the database and a status notification is published.
     */
    internal suspend fun stopAll(recorders: List<Recorder>) {
        // Only RECORDING and PAUSED recorders are stopped; recorders in any other status are left
        // unchanged. Each stopped recorder is written and notified one by one, so a failure
        // partway leaves the earlier ones already stopped.
        recorders.filter { listOf(Recorder.RecorderStatus.RECORDING, Recorder.RecorderStatus.PAUSED).contains(it.status) }
            .map { applyAction(it, Recorder.RecorderAction.STOP) }
            .forEach {
                // Update DB state and send status notification for each stopped recorder:
                db.recorderDao().update(it)
                notifyStatusChanged(it)
            }
    }
}
