/*
 * Base type for push and local notifications. It turns one notification into several forms: a data
 * map for JavaScript events, a JSON string carried in intents, and a platform Notification. The
 * JSON written by toJson carries "type", which parse uses to rebuild the right subclass. That is
 * how NotificationBroadcastReceiver gets the notification back from the intent extra. Building
 * reads the stored NotificationsConfiguration to attach category actions and pick the channel.
 */
package com.lanritec.mobileclient.lib.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.lib.DrawableIds
import com.lanritec.mobileclient.lib.notifications.background.NotificationBroadcastReceiver
import com.lanritec.mobileclient.lib.notifications.filter.ActionPayload
import com.lanritec.mobileclient.lib.notifications.filter.buildNotificationAction
import com.lanritec.mobileclient.lib.notifications.local.LocalNotification
import com.lanritec.mobileclient.lib.notifications.push.PushNotification
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.js.Event
import com.lanritec.mobileclient.sdk.utils.Marker
import com.lanritec.mobileclient.sdk.utils.RequestCodeGenerator
import com.squareup.moshi.Moshi

abstract class PegaNotification(
    val identifier: String,
    private val title: String?,
    private val body: String?,
    private val sound: String?,
    private val category: String?,
    private val userInfo: Map<String, Any?>?,
    val actions: Map<String, ActionPayload>?,
    private var requestCode: Int?
) : Marker {

    abstract val type: Type

    /**
     * The code is computed once from the identifier and then cached in the field, so the notify id
     * and both PendingIntents share the same value.
     */
    fun getRequestCode(): Int {
       if (requestCode != null) {
           return requestCode!!
       }

       val newCode = RequestCodeGenerator.getRequestCode(identifier)
       requestCode = newCode

       return newCode
    }

    open fun toDataMap(): MutableMap<String, Any?> {
        return mutableMapOf(
                "identifier" to identifier,
                "title" to title,
                "body" to body,
                "sound" to sound,
                "category" to category,
                "userInfo" to userInfo
        )
    }

    fun toSdkNotification(): Event {
        // The event name is the lowercased type, for example "push" or "local". The data map sits
        // under "notification" in the event detail.
        return CustomEvent(type.name.lowercase(), detail = mapOf("notification" to toDataMap()))
    }

    fun toJson(): String {

        val moshi = Moshi.Builder().build().adapter<Any>(Any::class.java as java.lang.reflect.Type)

        val dataMap = toDataMap()
        dataMap["type"] = type.name
        // This reads the field, not getRequestCode(), so it is null until a code has been
        // computed. buildNotification computes it first.
        dataMap["requestCode"] = requestCode
        actions?.mapValues {
            it.value.toMap()
        }?.let { dataMap["actions"] = it }

        return moshi.toJson(dataMap)
    }

    fun buildNotification(context: Context): Notification {
        // The code is computed before toJson so the embedded JSON carries it.
        val requestCode = getRequestCode()
        val notificationJson = toJson()
        val openPendingIntent = Intent(context, NotificationBroadcastReceiver::class.java).apply {
            putExtra("pmc_notification", notificationJson)
        }.let {
            PendingIntent.getBroadcast(
                context,
                requestCode,
                it,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val deletePendingIntent =
            Intent(context, NotificationBroadcastReceiver::class.java).apply {
                putExtra("pmc_notification", notificationJson)
                putExtra("pmc_delete_notification", true)
            }.let {
                // Intent equality ignores extras. Reusing the same request code with
                // FLAG_CANCEL_CURRENT would therefore cancel the open intent. With an offset, code
                // 10 opens and 12 deletes, so both stay valid.
                PendingIntent.getBroadcast(
                    context,
                    requestCode + 2,
                    it,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

        // The channel id defaults to the type name, matching the per-type channels registered by
        // NotificationsConfiguration.
        var builder = NotificationCompat.Builder(context, type.name)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openPendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setSmallIcon(DrawableIds.notification)
            .setAutoCancel(true)
            .setChannelId(type.name)

        builder = applyColor(builder, context)
        builder = addCategoryActions(builder, context, notificationJson)
        builder = applySound(builder, context)
        builder = applyBigTextStyle(builder)

        return builder.build()
    }

    private fun addCategoryActions(
        builder: NotificationCompat.Builder,
        context: Context,
        notificationJson: String
    ): NotificationCompat.Builder {
        if(category == null){
            return builder
        }
        return NotificationsConfiguration.load()?.let {
            it.categories.firstOrNull { category -> category.identifier == this.category }
                ?.let { foundCat ->
                    builder.setChannelId(category)
                    foundCat.actions.forEach { categoryAction ->
                        builder.addAction(categoryAction.buildNotificationAction(context, notificationJson))
                    }
                }
            // This is a non-local return, so the builder comes back whether or not a matching
            // category was found. When no configuration is stored, the elvis branch returns it
            // instead.
            return builder
        }?: builder
    }

    private fun applyColor(
        builder: NotificationCompat.Builder,
        context: Context
    ): NotificationCompat.Builder {
        // getIdentifier returns 0 when the color resource is missing, so takeIf turns that into
        // null and no color is set.
        val notificationColorId = context.resources.getIdentifier("notificationBackground", "color", context.packageName).takeIf { it > 0 }
        notificationColorId?.apply {
            builder.color = ContextCompat.getColor(context, notificationColorId)
        }
        return builder
    }

    private fun applySound(
        builder: NotificationCompat.Builder,
        context: Context
    ): NotificationCompat.Builder {
        // A missing sound or the literal "default" selects the system notification sound.
        val defaultSoundUri = if (this.sound == null || this.sound == "default") {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } else {
            val soundName = sound.substringBefore(".")
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/raw/" + soundName)
        }
        return builder.setSound(defaultSoundUri)
    }

    private fun applyBigTextStyle(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        return builder.setStyle(
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(this.title)
                .bigText(this.body)
        )
    }

    companion object {
        fun parse(json: String): PegaNotification? {
            val moshi = Moshi.Builder().build().adapter<Any>(Any::class.java as java.lang.reflect.Type)
            val map = moshi.fromJson(json) as? Map<String, Any?> ?: return null
            val typeStr = map["type"] as? String ?: return null
            // toJson writes the enum name, which uppercase matches. An unknown type string makes
            // valueOf throw IllegalArgumentException. Non-object JSON or a missing type returns
            // null.
            val type = Type.valueOf(typeStr.uppercase())

            return when (type) {
                Type.PUSH -> PushNotification(map)
                Type.LOCAL -> LocalNotification(map)
            }
        }
    }

    enum class Type {
        PUSH, LOCAL;
    }
}
