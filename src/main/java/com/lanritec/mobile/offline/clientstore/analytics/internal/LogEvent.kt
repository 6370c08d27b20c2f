/*
 * Holds one event as a numeric type and a key-value map; update replaces the type and merges new
 * data over the old, with new values winning.
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import com.squareup.moshi.JsonClass
import java.util.HashMap

@JsonClass(generateAdapter = true)
class LogEvent(var eventType: Int, var eventData: MutableMap<String, Any>) {

    fun update(eventType: Int, eventData: Map<String, Any>) {
        this.eventType = eventType
        // Old {a:1, b:2} updated with {b:3} gives {a:1, b:3}, in a new map, so the previous map
        // instance is not modified.
        val mergedEventData = HashMap<String, Any>()
        mergedEventData.putAll(eventData)
        this.eventData.forEach { (key, value) ->
            if (!mergedEventData.containsKey(key)) {
                mergedEventData[key] = value
            }
        }
        this.eventData = mergedEventData
    }
}
