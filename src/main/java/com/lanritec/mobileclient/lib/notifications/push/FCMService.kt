package com.lanritec.mobileclient.lib.notifications.push

import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanritec.mobileclient.lib.notifications.showNotification
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.squareup.moshi.Moshi

class FCMService : FirebaseMessagingService() {

    /**
     * The adapter only parses; serializing a PushNotification through it throws.
     */
    private val adapter = Moshi.Builder().add(PushNotification.Adapter()).build().adapter<PushNotification>(PushNotification::class.java)

    private fun showNotification(notification: PushNotification) {
        // Content-available messages are not displayed; they are posted as sticky events so a
        // subscriber that registers later still receives the latest one.
        if (!notification.isContentAvailable) {
            NotificationManagerCompat.from(this).showNotification(this, notification)
        } else {
            EventBus.postSticky(notification)
        }
    }

    private fun registerToken(token: String) {
        PegaCoreHolder.pegaCore.setToken(token)
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // If the application is in the foreground handle both data and notification messages here.
        remoteMessage.data["payload"]?.let {
            Logger.debug(LOG_TAG, "Message data payload: $it")
            // A payload the adapter rejects (no "c2dm" object) yields null and the message is
            // dropped without display.
            showNotification(adapter.fromJson(it) ?: return)
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // The body may be absent from a notification payload.
            Logger.debug(
                    LOG_TAG, "Message NotificationEvent Body: ${it.body}"
            )
        }
    }

    override fun onNewToken(token: String) {
        Logger.debug(LOG_TAG, "Refreshed token: $token")
        registerToken(token)
    }

    companion object {
        private const val LOG_TAG = "FCMService"
    }
}
