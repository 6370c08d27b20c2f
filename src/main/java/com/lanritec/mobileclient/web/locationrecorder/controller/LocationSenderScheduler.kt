package com.lanritec.mobileclient.web.locationrecorder.controller

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.TaskScheduler
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import java.util.concurrent.ScheduledExecutorService

internal class LocationSenderScheduler (executor: ScheduledExecutorService, senderTask: Runnable, interval: Long) {

    private val scheduler = TaskScheduler(executor, senderTask, interval)

    /**
     * Cancels the scheduled location sender task, if any, and schedules it again when there is
     * any recorder in recording state
     * @param recorders List of recorders
     */
    fun updateSchedule(recorders: List<Recorder>) {

        // Always cancels first so an existing schedule is never duplicated.
        if (scheduler.isScheduled()) scheduler.cancel()

        // With no recording recorder the task stays cancelled, including when the list is empty.
        recorders.any { it.status == Recorder.RecorderStatus.RECORDING }
            .also { isRecording ->
                if (isRecording) {
                    Logger.debug("LocationSenderScheduler", "Scheduling location sender task")
                    scheduler.schedule()
                }
            }
    }

    companion object LocationSenderSchedulerCompanion
}
