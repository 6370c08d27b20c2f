/*
 * Builds a push notification from a decoded JSON map, filling in defaults for a missing identifier
 * or title. It is decoded with a Moshi adapter that reads only the payload nested under c2dm.
 */
package com.lanritec.mobileclient.lib.notifications.push

import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.filter.ActionPayload
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson
import splitties.init.appCtx
import java.util.UUID

class PushNotification(map: Map<String, Any?>) : PegaNotification(
        map["identifier"] as? String ?: UUID.randomUUID().toString(),
        getAppName(map["title"] as? String),
        map["body"] as? String,
        map["sound"] as? String,
        map["category"] as? String,
        map["userInfo"] as? Map<String, Any?>,
        (map["actions"] as? Map<*, *>)?.mapNotNull { entry ->
            val key = entry.key as String
            (entry.value as? Map<String, Any?>)?.let { key to ActionPayload(it) }
        }?.toMap(),
        (map["requestCode"] as? Number)?.toInt()
) {
    // True only for the number 1; a string "1" or an absent key gives false.
    val isContentAvailable = (map["content-available"] as? Number)?.toInt() == 1

    override val type = Type.PUSH

    class Adapter {
        @FromJson
        fun fromJson(jsonReader: JsonReader): PushNotification? {
            val map = jsonReader.readJsonValue() as MutableMap<String, Any?>
            // The c2dm object becomes the notification fields and the remaining top-level keys
            // become its userInfo. Its message becomes body, or an empty string if absent; without
            // c2dm the result is null.
            val c2dm = map.remove("c2dm") as? MutableMap<String, Any?>
            if (c2dm != null) {
                c2dm["userInfo"] = map
                c2dm["body"] = c2dm["message"] ?: ""
                return PushNotification(c2dm)
            }
            return null
        }

        @ToJson
        fun toJson(notification: PushNotification): String = throw UnsupportedOperationException("Serializing to JSON is not supported by this adapter.")
    }
}

/**
 * Falls back to the app_name string resource of the running application's package.
 */
private fun getAppName(name: String?) = name ?: appCtx.getString(
        appCtx.resources.getIdentifier(
                "app_name",
                "string",
                appCtx.packageName
        )
)
