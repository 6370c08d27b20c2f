/*
 * Processes queued notification broadcasts in the background. It parses the notification JSON
 * carried by the intent, then treats the intent either as a dismissal or as a user action handed
 * to an ActionDispatcher. A dismissal is recognized only by the presence of the dismiss extra,
 * whatever its value. If parsing fails, the work ends after a warning and neither branch runs.
 */
package com.lanritec.mobileclient.lib.notifications.background

import android.content.Intent
import androidx.core.app.JobIntentService
import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.filter.ActionDispatcher
import com.lanritec.mobileclient.sdk.log.Logger

internal class NotificationsJobIntentService : JobIntentService() {
    /**
     * Created lazily, so work that only sees dismissals or parse failures never builds the
     * dispatcher or its handlers.
     */
    private val dispatcher by lazy { ActionDispatcher() }

    override fun onHandleWork(intent: Intent) {
        // A missing extra becomes an empty JSON object, which still goes through parse rather than
        // being rejected here.
        val notificationJson = intent.getStringExtra(NotificationBroadcastReceiver.NOTIFICATION) ?: "{}"
        Logger.debug("NotificationsJobService", "Handling intent from notification=$notificationJson")

        val notification = PegaNotification.parse(notificationJson)
        if (notification == null) {
            Logger.warning("NotificationsJobService", "Could not parse Notification JSON")
            return
        }

        if (intent.hasExtra(NotificationBroadcastReceiver.NOTIFICATION_DISMISS_EXTRA)) {
            handleDismiss(notification, intent)
        } else {
            handleUserAction(notification, intent)
        }
    }

    private fun handleDismiss(notification: PegaNotification, intent: Intent) {
        Logger.debug("NotificationsJobService", "Notification with id = ${notification.identifier} was dismissed.")
    }

    private fun handleUserAction(notification: PegaNotification, intent: Intent) {
        Logger.debug("NotificationsJobService", "Handling user action")
        // baseContext is the service's own context, and the handlers receive it.
        dispatcher.dispatch(notification, intent, baseContext)
    }

    companion object {
        internal const val JOB_ID = 1234
    }
}
