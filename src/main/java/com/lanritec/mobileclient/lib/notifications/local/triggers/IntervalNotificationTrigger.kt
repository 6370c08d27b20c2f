/*
 * Turns a delay in seconds into a SchedulerWorker request, periodic or one-time by the repeat
 * flag, and round-trips the interval through a map.
 */
package com.lanritec.mobileclient.lib.notifications.local.triggers

import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import com.lanritec.mobileclient.lib.notifications.local.NotificationTrigger
import com.lanritec.mobileclient.lib.notifications.local.SchedulerWorker
import java.util.concurrent.TimeUnit
import kotlin.jvm.Transient

class IntervalNotificationTrigger(val interval: Long = 0, repeat: Boolean = false) : NotificationTrigger(repeat) {

    /**
     * A missing or non-numeric interval becomes 0, and fractions are truncated, so 2.5 gives 2.
     */
    constructor(dataMap: Map<String, Any?>) : this(
            (dataMap["interval"] as? Number)?.toLong() ?: 0,
            dataMap["repeat"] as? Boolean ?: false
    )

    @Transient
    override val type = Type.TIME_INTERVAL

    /**
     * With repeat, interval 900 gives an 1800-second period with a 900-second flex window;
     * otherwise a one-time request waits interval seconds, with no delay for 0.
     */
    override fun createWorkBuilder() = if (repeat) {
        @Suppress("DEPRECATION")
        PeriodicWorkRequest.Builder(SchedulerWorker::class.java, interval * 2, TimeUnit.SECONDS, interval, TimeUnit.SECONDS)
    } else OneTimeWorkRequest.Builder(SchedulerWorker::class.java).setInitialDelay(interval, TimeUnit.SECONDS)

    override fun toMap(): MutableMap<String, Any?> {
        return super.toMap().apply {
            put("interval", interval)
        }
    }
}
