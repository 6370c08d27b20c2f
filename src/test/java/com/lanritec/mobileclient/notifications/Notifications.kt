package com.lanritec.mobileclient.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.firebase.messaging.PushServiceStandIn
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import splitties.init.appCtx
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's JobScheduler keeps a job but drops the work enqueued to it; this shadow keeps the work too, so a
 * test can play the platform's part and hand it to the job's service ([runJobs]), as JobIntentService's jobs do.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobSchedulerShadow : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // The work is recorded before being passed on, so the base shadow still keeps the job.
        enqueued.add(job to work)
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * Static and shared by all tests; PushNotificationsTest clears it before each one.
         */
        val enqueued = CopyOnWriteArrayList<Pair<JobInfo, JobWorkItem>>()
    }
}

/** Notifications as the phone shows and delivers them. */
object Notifications {
    private val manager get() = shadowOf(appCtx.getSystemService(NotificationManager::class.java))

    /** The notifications in the status bar. */
    val posted: List<Notification> get() = manager.allNotifications

    /** The push service's part: a data message whose `payload` is [payload] as JSON reaches the app's FCMService. */
    fun push(payload: Map<String, Any?>): Boolean = PushServiceStandIn.deliver(appCtx,
        RemoteMessage.Builder("sender@fcm.googleapis.com").addData("payload", JSONObject(payload).toString()).build())

    /** The platform's part: each work item enqueued to a JobIntentService is handed to the service, as its job does. */
    @Suppress("UNCHECKED_CAST")
    fun runJobs(): Int {
        var ran = 0
        // Loops until the list is empty, so that work enqueued while an item is handled also runs
        // and is counted.
        while (WorkKeepingJobSchedulerShadow.enqueued.isNotEmpty()) {
            // removeAt(0) runs the items in the order they were enqueued.
            val (job, work) = WorkKeepingJobSchedulerShadow.enqueued.removeAt(0)
            // A new instance of the job's service is created for every item.
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create().get()
            // onHandleWork is protected, so it is called through reflection.
            JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, work.intent)
            ran++
        }
        return ran
    }
}
