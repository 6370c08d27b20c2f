/*
 * Handles a notification tap by starting this app's launcher activity and then posting the
 * notification as a sticky event on EventBus for later processing. accepts always reports the
 * intent as handled.
 */
package com.lanritec.mobileclient.lib.notifications.actions.handler

import android.content.Context
import android.content.Intent
import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.filter.NotificationFilter
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus

class OpenAppHandler : NotificationFilter {

    override fun accepts(notification: PegaNotification, intent: Intent, context: Context): Boolean {
        Logger.debug("OpenAppHandler", "Handling user action by opening the app.")

        launchApp(context)

        Logger.debug("OpenAppHandler", "Passing notification payload to PushNotification event subscribers for further processing.")
        EventBus.postSticky(notification)

        return true
    }

    private fun launchApp(context: Context) {
        val packageName = context.packageName
        // The launch intent is looked up for the app's own package name, so it opens this app's
        // entry activity.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        context.startActivity(launchIntent)
    }
}
