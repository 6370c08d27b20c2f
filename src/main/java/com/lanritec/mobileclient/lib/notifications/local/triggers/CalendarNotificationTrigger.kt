/*
 * Holds a calendar date and time for a notification trigger, built from fields or from a map and
 * written back to a map with the date fields added. Scheduling ignores these fields: the builder
 * is a plain one-time SchedulerWorker request with no delay, returned after a logged warning.
 */
package com.lanritec.mobileclient.lib.notifications.local.triggers

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import com.lanritec.mobileclient.lib.notifications.local.NotificationTrigger
import com.lanritec.mobileclient.lib.notifications.local.SchedulerWorker
import com.lanritec.mobileclient.sdk.log.Logger
import kotlin.jvm.Transient

class CalendarNotificationTrigger(private val year: Int, private val month: Int, private val day: Int, private val hour: Int, private val minute: Int, repeat: Boolean) : NotificationTrigger(repeat) {

    /**
     * Missing or non-numeric entries become 0, and a missing or non-Boolean repeat becomes false.
     */
    constructor(map: Map<String, Any?>) : this(
            parseInt(map["year"]) ?: 0,
            parseInt(map["month"]) ?: 0,
            parseInt(map["day"]) ?: 0,
            parseInt(map["hour"]) ?: 0,
            parseInt(map["minute"]) ?: 0,
            map["repeat"] as? Boolean ?: false
    )

    @Transient
    override val type = Type.CALENDAR

    override fun createWorkBuilder(): WorkRequest.Builder<*, *> {
        Logger.warning("CalendarNotificationTrigger", "Not supported on Android")
        return OneTimeWorkRequest.Builder(SchedulerWorker::class.java)
    }

    override fun toMap(): MutableMap<String, Any?> {
        return super.toMap().apply {
            put("year", year)
            put("month", month)
            put("day", day)
            put("hour", hour)
            put("minute", minute)
        }
    }

    companion object {
        /**
         * Truncates any Number, so 5.9 gives 5; non-numbers give null.
         */
        private fun parseInt(o: Any?) = (o as? Number)?.toInt()
    }
}
