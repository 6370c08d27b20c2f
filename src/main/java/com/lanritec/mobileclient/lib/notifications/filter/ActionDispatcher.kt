/*
 * Offers an incoming notification action to a fixed chain of handlers and stops at the first one
 * whose accepts call returns true.
 */
package com.lanritec.mobileclient.lib.notifications.filter

import android.content.Context
import android.content.Intent
import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.actions.handler.NotificationActionHandler
import com.lanritec.mobileclient.lib.notifications.actions.handler.OpenAppHandler

class ActionDispatcher {

    /**
     * NotificationActionHandler is asked before OpenAppHandler. If neither accepts, dispatch
     * returns and reports nothing to its caller.
     */
    private val handlers = listOf(
            NotificationActionHandler(),
            OpenAppHandler())

    // Handlers are tried in order until one of them takes the notification.
    fun dispatch(notification: PegaNotification, intent: Intent, context: Context) {
        for (handler in handlers) {
            if (handler.accepts(notification, intent, context)) {
                break
            }
        }
    }
}
