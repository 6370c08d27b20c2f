/*
 * Builds a locally created notification from a loosely typed map. identifier is required: a
 * missing or non-String value makes the cast throw. The other fields become null when missing or
 * of another type, and requestCode accepts any Number. The trigger is built from the map's trigger
 * entry and written back into toDataMap.
 */
package com.lanritec.mobileclient.lib.notifications.local

import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.local.NotificationActionsKt.parseActions

/**
 * Class represents a notification that is created locally.
 */
@Suppress("UNCHECKED_CAST")
internal class LocalNotification(data: Map<String, Any?>) :
    PegaNotification(
        identifier = data["identifier"] as String,
        title = data["title"] as? String,
        body = data["body"] as? String,
        sound = data["sound"] as? String,
        category = data["category"] as? String,
        userInfo = data["userInfo"] as? Map<String, Any?>,
        actions = parseActions(data["userInfo"] as? Map<String, Any>),
        requestCode = (data["requestCode"] as? Number)?.toInt()
    ) {

    /**
     * A missing trigger entry becomes an empty map, so create returns null and no trigger is set.
     */
    val trigger = NotificationTrigger.create(data["trigger"] as? Map<String, Any?> ?: emptyMap())

    override fun toDataMap(): MutableMap<String, Any?> {
        return super.toDataMap().also { map ->
            map["trigger"] = trigger?.toMap()
        }
    }

    override val type = Type.LOCAL
}
