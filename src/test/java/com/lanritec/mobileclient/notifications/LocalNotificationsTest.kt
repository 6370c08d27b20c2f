package com.lanritec.mobileclient.notifications

import android.app.Notification
import android.os.Looper
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The page schedules local notifications; WorkManager runs their work, which posts them. WorkManager's classes
 * are instrumented so that they read the phone's clock (Robolectric's), which a test can let run forward.
 */
@Config(instrumentedPackages = ["androidx.work"])
class LocalNotificationsTest : AppTest() {
    /**
     * Built lazily, on first use inside a test; no one is signed in.
     */
    private val page by lazy { Page.of(Robolectric.buildActivity(WebMainActivity::class.java).setup().get()) }

    private fun schedule(identifier: String, trigger: Map<String, Any?>) =
        page.call("notifications", "schedule", mapOf("identifier" to identifier, "title" to "Title $identifier",
            "body" to "Body $identifier", "trigger" to trigger)).await()

    private fun scheduled() = page.call("notifications", "getScheduled").await().value.asList()

    /** Waits for the scheduled ids to become [ids] (WorkManager cancels and finishes work on its own threads). */
    private fun assertScheduled(ids: Collection<Any?>) = Login.await(10) { scheduled().toSet().takeIf { it == ids.toSet() } }

    /** Lets [seconds] pass on the phone's clock, WorkManager's delays with it, and waits for the work it started. */
    private fun <T> pass(seconds: Long, until: () -> T?): T = Login.await {
        // Idling the main looper for this long moves Robolectric's clock forward, and
        // WorkManager's delays with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        until()
    }

    @Test
    fun intervalNotificationIsPostedWhenItsWorkRuns() {
        // 900 seconds is the shortest interval accepted; see the next test.
        val reply = schedule("n1", mapOf("type" to "timeInterval", "interval" to 900))
        assertTrue(reply.resolved)
        // The reply's value is the id the notification is scheduled under.
        assertEquals(listOf(reply.value.asString()), scheduled())
        assertTrue(Notifications.posted.isEmpty())
        val posted = pass(900) { Notifications.posted.singleOrNull() }
        assertEquals("Title n1", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body n1", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("LOCAL", posted.channelId)
        // A one-time notification is no longer listed as scheduled once it has been posted.
        assertScheduled(emptyList())
    }

    @Test
    fun intervalUnder900SecondsIsRefused() {
        // 899 is one second below the minimum; it is refused even with repeat set, and nothing is
        // scheduled.
        val reply = schedule("n1", mapOf("type" to "timeInterval", "interval" to 899, "repeat" to true))
        assertEquals(false, reply.resolved)
        assertEquals("Interval should not be lower than 900 seconds.", reply.errorMessage)
        assertEquals(emptyList<Any>(), scheduled())
    }

    @Test
    fun calendarTriggerPostsAtOnceAndKeepsItsType() {
        assertTrue(schedule("c1", mapOf("type" to "calendar", "year" to 2030, "month" to 1, "day" to 2, "hour" to 3, "minute" to 4)).resolved)
        // A calendar trigger posts without the clock moving at all.
        val posted = pass(0) { Notifications.posted.singleOrNull() }
        // the worker read the notification back from its input, trigger included
        val json = shadowOf(posted.contentIntent).savedIntent.getStringExtra("pmc_notification")!!
        assertTrue(json, json.contains("\"type\":\"calendar\"") && json.contains("\"minute\":4"))
    }

    @Test
    fun unscheduleCancelsOneAndUnscheduleAllTheRest() {
        // The intervals differ per id ('a' gives 900 + 97 = 997 seconds).
        val ids = listOf("a", "b", "c").map { schedule(it, mapOf("type" to "timeInterval", "interval" to 900 + it[0].code)).value.asString() }
        assertTrue(page.call("notifications", "unschedule", ids[0]).await().resolved)
        assertScheduled(ids.drop(1))
        assertTrue(page.call("notifications", "unscheduleAll").await().resolved)
        assertScheduled(emptyList())
        // After 1000 seconds, longer than every interval, any surviving work would have posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000))
        assertTrue(Notifications.posted.isEmpty())
    }
}
