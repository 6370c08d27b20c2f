/*
 * Turns a category action into a notification button. Tapping the button broadcasts to
 * NotificationBroadcastReceiver with the notification JSON, the action identifier and a request
 * code. Actions identified as "reply" or "post" also get a free-text input whose result is keyed
 * by the matching extra name. The button icon is looked up by name among the platform drawables,
 * with a fallback when no match is found.
 */
package com.lanritec.mobileclient.lib.notifications.filter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.notifications.NotificationsCategory
import com.lanritec.mobileclient.lib.notifications.background.NotificationBroadcastReceiver
import com.lanritec.mobileclient.sdk.utils.RequestCodeGenerator

internal fun NotificationsCategory.CategoryAction.buildNotificationAction(
        context: Context,
        notificationJson: String): NotificationCompat.Action {
    // The code is derived from the identifier and is also copied into the extras, so the receiving
    // side can read it.
    val requestCode = RequestCodeGenerator.uniqueCode(identifier)

    val intent = Intent(context, NotificationBroadcastReceiver::class.java)
    intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION, notificationJson)
    intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID_EXTRA, identifier)
    intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_REQUEST_CODE_EXTRA, requestCode)

    // The PendingIntent is registered under requestCode + 1, while the extra carries requestCode
    // itself. FLAG_CANCEL_CURRENT replaces any matching earlier pending intent, so the newest
    // extras are the ones delivered.
    val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode + 1,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE) // mutable: the reply text is filled in

    val actionBuilder = NotificationCompat.Action.Builder(
            resolveIcon(this, context),
            this.title,
            pendingIntent)

    // Any other identifier produces a plain button with no text input.
    when (identifier) {
        "reply" -> actionBuilder.addRemoteInput(
                RemoteInput.Builder(NotificationBroadcastReceiver.NOTIFICATION_REPLY_EXTRA)
                        .setLabel(context.getString(StringRes.replyText))
                        .build())
        "post" -> actionBuilder.addRemoteInput(
                RemoteInput.Builder(NotificationBroadcastReceiver.NOTIFICATION_POST_EXTRA)
                        .setLabel(context.getString(StringRes.postText))
                        .build())
    }
    return actionBuilder.build()
}

private fun resolveIcon(action: NotificationsCategory.CategoryAction, context: Context): Int {
    // The lookup searches only the "android" package, so iconName must name a platform drawable.
    // getIdentifier returns 0 when nothing matches.
    val iconId = context.resources.getIdentifier(
            action.iconName,
            "drawable",
            "android")
    // For example, an unknown name gives 0, so the info-details icon is used instead.
    return if (iconId > 0) iconId else android.R.drawable.ic_menu_info_details
}
