/*
 * Thin helpers over the platform notification calls: one registers a default-importance channel
 * under a given id and name, and the other posts a PegaNotification that it builds on the spot.
 */
package com.lanritec.mobileclient.lib.notifications

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

@TargetApi(Build.VERSION_CODES.O)
internal fun NotificationManager.createNotificationChannel(channelId : String, channelName: String) {
    val readingNotificationChannel = NotificationChannel(channelId, channelName, NotificationManager
        .IMPORTANCE_DEFAULT)
    createNotificationChannel(readingNotificationChannel)
}

fun NotificationManagerCompat.showNotification(context: Context, notification: PegaNotification) {
    cancel(notification.getRequestCode())
    // The notification is posted with the identifier as tag and the cached request code as id, so
    // a later call with the same pair replaces it.
    notify(notification.identifier, notification.getRequestCode(), notification.buildNotification(context))
}
