/*
 * Holds the notification categories sent by the web side and makes them usable by the rest of the
 * notification code. Every construction writes its JSON to preferences and registers channels.
 * That includes the map constructor, the default one and the Moshi deserialization in load().
 * PegaNotification later reads it back through load() to look up category actions and channel ids.
 */
package com.lanritec.mobileclient.lib.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.util.Locale
import splitties.init.appCtx

@JsonClass(generateAdapter = true)
class NotificationsConfiguration(val categories: List<NotificationsCategory> = emptyList()) {
    /**
     * A missing or non-list "categories" entry gives an empty list; each element is cast to a map
     * and passed to NotificationsCategory.
     */
    constructor(map: Map<String, Any?>?) : this(
            (map?.get("categories") as? List<*>)?.map { NotificationsCategory(it as Map<String, Any?>) } ?: listOf()
    )

    init {
        // The JSON is stored first, so load() right after construction returns these categories.
        PegaCoreHolder.pegaCore.preferences.putString(USER_PREFERENCES_KEY, moshiAdapter.toJson(this))
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                appCtx.getSystemService(NotificationManager::class.java)

            // Each category gets its own channel keyed by its identifier. PegaNotification
            // switches to this same id when a notification names that category.
            val categoryChannels = categories.map { category ->
                NotificationChannel(category.identifier, category.identifierWithoutPy, NotificationManager.IMPORTANCE_DEFAULT)
            }
            categoryChannels.forEach { channel ->
                notificationManager.createNotificationChannel(channel)
            }

            PegaNotification.Type.values().forEach { type ->
                val channelName = type.name.lowercase(Locale.getDefault()).capitalize()
                notificationManager.createNotificationChannel(type.name, channelName)
            }

        }
    }

    companion object {
        private val moshiAdapter = Moshi.Builder().build().adapter(NotificationsConfiguration::class.java)
        private const val USER_PREFERENCES_KEY = "pega.mobile.notifications.configuration"

        fun load(): NotificationsConfiguration? {
            // An absent key gives null. Deserializing runs init again, so the stored JSON is
            // rewritten and channels are re-registered.
            return PegaCoreHolder.pegaCore.preferences.getString(
                    USER_PREFERENCES_KEY
            )?.let { Moshi.Builder().build().adapter(NotificationsConfiguration::class.java).fromJson(it) }
        }
    }
}
