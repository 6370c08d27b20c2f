/*
 * Runs one Runnable repeatedly on the given ScheduledExecutorService. Its only state is the held
 * future: schedule sets it and cancel clears it. All three methods synchronize on the instance, so
 * a check and the update that follows it cannot interleave with another thread's call.
 */
package com.lanritec.mobileclient.sdk.utils

import com.lanritec.mobileclient.sdk.log.Logger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Task scheduler runs a single task periodically
 *
 * @param executorService used for scheduling task
 * @param task to run periodically
 * @param intervalSeconds time between task execution
 */
class TaskScheduler(
    private val executorService: ScheduledExecutorService,
    private val task: Runnable,
    private val intervalSeconds: Long
) {
    private var scheduledFuture: ScheduledFuture<*>? = null

    @Synchronized
    fun cancel() {
        if (isScheduled()) {
            // Passing true interrupts a run that is in progress. Clearing the future afterwards
            // lets a later schedule call start the task again.
            scheduledFuture?.cancel(true)
            scheduledFuture = null
        } else {
            Logger.warning(TAG, "Cannot cancel task, because it was not scheduled")
        }
    }

    @Synchronized
    fun isScheduled(): Boolean {
        return scheduledFuture != null
    }

    @Synchronized
    fun schedule() {
        if (!isScheduled()) {
            // The initial delay equals the interval, so the first run comes one interval after
            // scheduling. Later runs start one interval after the previous run ends.
            scheduledFuture = executorService.scheduleWithFixedDelay(
                task,
                intervalSeconds,
                intervalSeconds,
                TimeUnit.SECONDS
            )
        } else {
            Logger.warning(TAG, "Task is already scheduled")
        }
    }

    companion object {
        private const val TAG = "TaskScheduler"
    }
}
