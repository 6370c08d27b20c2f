/*
 * Defines the base for the conditions that decide when a local notification fires. Each subclass
 * supplies a WorkManager request builder and can add to the map that toMap returns. create reads
 * the map's type entry and picks the interval or calendar subclass. Type maps between string ids
 * and enum values, including Moshi JSON through its Adapter.
 */
package com.lanritec.mobileclient.lib.notifications.local

import androidx.work.WorkRequest
import com.lanritec.mobileclient.lib.notifications.local.triggers.CalendarNotificationTrigger
import com.lanritec.mobileclient.lib.notifications.local.triggers.IntervalNotificationTrigger
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Base class for local notifications triggers
 */
abstract class NotificationTrigger(val repeat: Boolean) {

    enum class Type(val id: String) {
        TIME_INTERVAL("timeInterval"),
        CALENDAR("calendar");

        companion object {
            /**
             * A null or unknown id throws instead of returning null, and matching is
             * case-sensitive, so "Calendar" throws.
             */
            fun fromId(id: String?) = when (id) {
                TIME_INTERVAL.id -> TIME_INTERVAL
                CALENDAR.id -> CALENDAR
                else -> throw IllegalArgumentException("NotificationTrigger.Type with id = $id is not defined")
            }
        }

        class Adapter {

            @FromJson
            fun fromJson(id: String) = Type.fromId(id)

            @ToJson
            fun toJson(type: Type) = type.id
        }
    }

    abstract fun createWorkBuilder(): WorkRequest.Builder<*, *>

    /**
     * The base map holds only the type id and repeat, and overriding subclasses can add their own
     * fields to it.
     */
    open fun toMap(): MutableMap<String, Any?> {
        return mutableMapOf(
            "type" to type.id,
            "repeat" to repeat
        )
    }

    abstract val type: Type


    companion object {

        /**
         * A missing or non-String type returns null, but a String type that is not a known id
         * throws from fromId.
         */
        fun create(map: Map<String, Any?>): NotificationTrigger? {
            val type = map["type"] as? String ?: return null
            return when (Type.fromId(type)) {
                Type.TIME_INTERVAL -> IntervalNotificationTrigger(map)
                Type.CALENDAR -> CalendarNotificationTrigger(map)
            }
        }
    }

}
