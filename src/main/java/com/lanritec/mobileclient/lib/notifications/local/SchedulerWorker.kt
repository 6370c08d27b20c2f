package com.lanritec.mobileclient.lib.notifications.local

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.showNotification
import com.lanritec.mobileclient.sdk.log.Logger
import splitties.init.appCtx
import java.util.UUID

/**
 * Worker class for creating/canceling local notifications.
 */
internal class SchedulerWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Uses [PMC_NOTIFICATION_KEY] key to fetch [LocalNotification] json from [inputData]
     * to create a notification and display it on notification Center.
     */
    override fun doWork(): ListenableWorker.Result {
        // Missing input becomes "{}", which takes the same failure path below as any JSON that is
        // not a LocalNotification.
        val json = inputData.getString(PMC_NOTIFICATION_KEY) ?: "{}"

        Logger.debug(NOTIFICATIONS_SCHEDULER_WORKER_KEY, "About to show scheduled local notification: $json")

        // Any other PegaNotification kind also fails the work instead of being shown.
        val notification: LocalNotification = PegaNotification.parse(json) as? LocalNotification
            ?: return Result.failure().also {
                Logger.error(NOTIFICATIONS_SCHEDULER_WORKER_KEY, "Failed to display scheduled local notification as it is null")
            }

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.showNotification(context, notification)

        return Result.success()
    }

    companion object {
        private const val PMC_NOTIFICATION_KEY = "pmc_notification"
        private const val NOTIFICATIONS_SCHEDULER_WORKER_KEY = "NotificationsSchedulerWorker"

        /**
         * Creates a [WorkRequest] for the notification and schedules it.
         *
         * @param notification The [LocalNotification] to schedule.
         * @return UUID associated with the scheduled work.
         */
        fun scheduleNotification(notification: LocalNotification): String {
            // The notification is stored as JSON input data because WorkManager input holds only
            // simple values.
            Logger.debug(NOTIFICATIONS_SCHEDULER_WORKER_KEY, "Scheduling local notification=${notification.toJson()}")

            val data = workDataOf(
                PMC_NOTIFICATION_KEY to notification.toJson()
            )

            // With no trigger the work is a plain one-time request with no delay, so the
            // notification shows as soon as WorkManager runs it.
            val triggerWorkRequestBuilder: WorkRequest.Builder<*, *> = notification.trigger?.createWorkBuilder() ?: OneTimeWorkRequestBuilder<SchedulerWorker>().also {
                Logger.debug(NOTIFICATIONS_SCHEDULER_WORKER_KEY, "Notification trigger not found, scheduling notification immediately.")
            }

            // The shared tag lets cancelAll and observeScheduledNotifications find every scheduled
            // notification.
            val work = triggerWorkRequestBuilder.setInputData(data)
                .addTag(NOTIFICATIONS_SCHEDULER_WORKER_KEY)
                .build()

            WorkManager.getInstance(appCtx)
                .enqueue(work)

            // The returned work UUID is the id that cancelNotification expects.
            return work.id.toString()
        }

        /**
         * Cancel a notification by its UUID.
         * @param id the [UUID] of the work to cancel.
         */
        fun cancelNotification(id: String) {
            // UUID.fromString throws on an id that is not a UUID string.
            WorkManager.getInstance(appCtx)
                .cancelWorkById(UUID.fromString(id))
        }

        /**
         * Cancels all scheduled notifications.
         */
        fun cancelAll() {
            WorkManager.getInstance(appCtx)
                .cancelAllWorkByTag(NOTIFICATIONS_SCHEDULER_WORKER_KEY)
        }

        /**
         * Observe all scheduled notifications for a given [LifecycleOwner] and pass the ones whose work has not finished yet to the [resultHandler], once.
         * @param lifecycleOwner target that owns the lifecycle to observe.
         * @param resultHandler function that processes the result (in the form of notification UUID [String]) of the unfinished work.
         */
        fun observeScheduledNotifications(lifecycleOwner: LifecycleOwner, resultHandler: (result: List<String>) -> Unit) {

            // The tag query also returns work that has already finished; the observer filters
            // those out.
            val workers = WorkManager.getInstance(appCtx).getWorkInfosByTagLiveData(NOTIFICATIONS_SCHEDULER_WORKER_KEY)

            workers.observe(lifecycleOwner, WorkInfosObserver(workers, resultHandler))
        }

        private class WorkInfosObserver(
            private val liveData: LiveData<List<WorkInfo>>,
            private val resultHandler: (result: List<String>) -> Unit
        ) : Observer<List<WorkInfo>> {

            /**
             * The observer removes itself after the first emission, so resultHandler runs once
             * with a snapshot.
             */
            override fun onChanged(ignored: List<WorkInfo>?) {
                // A null list is reported as an empty list.
                resultHandler(
                    ignored?.filter { !it.state.isFinished }?.map { it.id.toString() } ?: listOf()
                )

                liveData.removeObserver(this)
            }
        }
    }
}
