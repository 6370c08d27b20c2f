/*
 * Receives broadcasts from notification actions and hands each one to
 * NotificationsJobIntentService as queued background work instead of processing it in onReceive.
 * The companion constants name the intent extras that the action builder writes and the service
 * reads.
 */
package com.lanritec.mobileclient.lib.notifications.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.lanritec.mobileclient.sdk.log.Logger

internal class NotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug("NotificationBroadcastReceiver", "Received new intent: $intent")

        // Retargets the same intent at the service, keeping all its extras, so the queued work
        // sees what the notification action put there.
        intent.setClass(context, NotificationsJobIntentService::class.java)
        // Every intent is enqueued under the one JOB_ID, so all actions share a single job.
        JobIntentService.enqueueWork(
            context, NotificationsJobIntentService::class.java,
            NotificationsJobIntentService.JOB_ID, intent
        )
    }

    companion object {
        /**
         * Key for the notification JSON string. The service substitutes an empty JSON object when
         * it is absent.
         */
        const val NOTIFICATION = "pmc_notification"
        const val NOTIFICATION_DISMISS_EXTRA = "pmc_delete_notification"
        const val NOTIFICATION_ID_EXTRA = "pmc_notification_action_id"
        const val NOTIFICATION_REQUEST_CODE_EXTRA = "pmc_notification_request_code"
        const val NOTIFICATION_REPLY_EXTRA = "pmc_notification_reply_text"
        const val NOTIFICATION_POST_EXTRA = "pmc_notification_post_text"
    }
}
