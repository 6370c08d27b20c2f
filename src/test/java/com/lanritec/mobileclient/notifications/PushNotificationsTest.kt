/*
 * Follows push handling end to end. After sign-in the Firebase token is registered with the test
 * server, and data messages delivered through PushServiceStandIn become notifications. Their tap,
 * dismiss and reply intents enqueue JobIntentService work, which WorkKeepingJobSchedulerShadow
 * keeps. Notifications.runJobs then hands that work to the service, so each test fires an intent,
 * idles, and then runs the jobs. What reached the server is read back from its JSON-lines state
 * files, and what reached the page from its recorded notification events.
 */
package com.lanritec.mobileclient.notifications

import android.app.Application
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.PushServiceStandIn
import com.google.firebase.messaging.RemoteMessage
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.portal.Portal
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import splitties.init.appCtx
import java.nio.file.Files

/** Push token registration, pushes shown as notifications, and what tapping them does. */
@Config(shadows = [WorkKeepingJobSchedulerShadow::class])
class PushNotificationsTest : AppTest() {
    private val app get() = appCtx as Application

    /**
     * enqueued lives in a companion object and outlives each test, so it is emptied before every
     * test. Otherwise runJobs could run work left over from another test.
     */
    @Before
    fun clearJobs() = WorkKeepingJobSchedulerShadow.enqueued.clear()

    /** What the stand-in server kept in [file] (one JSON object a line), once there is something. */
    private fun received(file: String) = Login.await {
        // Waits until the file exists, then returns one parsed object per line. While the file is
        // missing the wait goes on.
        server.stateDir().resolve(file).takeIf(Files::exists)?.let(Files::readAllLines)?.map(::JSONObject)
    }

    /**
     * Extra pairs are merged in with +, so they override the defaults. For example, passing title
     * to null replaces the title.
     */
    private fun payload(vararg c2dm: Pair<String, Any?>) = mapOf("caseId" to "C-1", "c2dm" to (mapOf("title" to "Case C-1",
        "message" to "Needs your approval", "identifier" to "p1", "actions" to mapOf("reply" to mapOf(
            "url" to "${server.baseUrl()}notifications/actions/reply", "method" to "POST", "params" to mapOf("caseId" to "C-1")))) + c2dm))

    /** Signs in and opens the portal the server configures (its notification categories included). */
    private fun signedInPage(): Page {
        val activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        return Portal(Page.of(activity)).load().page
    }

    @Test
    fun tokenIsRegisteredOnlyWhenSignedIn() {
        // The activity opens without a sign-in: a token is obtained, but nothing is registered
        // yet.
        Robolectric.buildActivity(WebMainActivity::class.java).setup()
        val token = Login.await { PegaCoreHolder.pegaCore.getToken() }
        assertEquals(app.getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null), token)
        assertFalse(Files.exists(server.stateDir().resolve("push-tokens.jsonl")))
        // Empties the queue of activities started so far, so sign-in begins from an empty queue.
        while (shadowOf(app).nextStartedActivity != null) continue
        Login.signIn()
        // single() checks that sign-in registered the token exactly once.
        val registered = received("push-tokens.jsonl").single()
        assertEquals(token, registered.getString("pushToken"))
        assertEquals(app.packageName, registered.getString("appID"))
        assertEquals("android", registered.getString("platform"))
        assertTrue(registered.getString("operator").isNotEmpty())
    }

    @Test
    fun dataMessageShowsNotificationWithCategoryActions() {
        signedInPage()
        assertTrue(Notifications.push(payload("category" to "task")))
        val posted = Notifications.posted.single()
        assertEquals("Case C-1", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Needs your approval", posted.extras.getString(Notification.EXTRA_TEXT))
        // The category names the channel, and the notification carries Open and Reply buttons.
        assertEquals("task", posted.channelId)
        assertEquals(listOf("Open", "Reply"), posted.actions.map { it.title.toString() })
    }

    @Test
    fun replyActionSendsItsRequestWithTheText() {
        signedInPage()
        Notifications.push(payload("category" to "task"))
        val reply = Notifications.posted.single().actions.single { it.title == "Reply" }
        val typed = Intent()
        // Puts the typed reply into the intent under the remote input's result key, as the system
        // does when the user answers inline.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Approved") })
        reply.actionIntent.send(app, 0, typed)
        Login.idle()
        // The reply is handled as one queued job, and that job sends the action's request.
        assertEquals(1, Notifications.runJobs())
        val request = received("notification-actions.jsonl").single()
        assertEquals("POST", request.getString("method"))
        // The action's params arrive with the typed text added under Message.
        assertEquals(mapOf("caseId" to "C-1", "Message" to "Approved"), request.getJSONObject("params").toMap())
        assertTrue(request.getString("operator").isNotEmpty())
        // Once the reply has been sent, the notification is removed.
        Login.await { Notifications.posted.takeIf { it.isEmpty() } }
    }

    @Test
    fun dismissIsQuietAndTapOpensTheAppWithThePayload() {
        val page = signedInPage()
        page.listen("notifications", "push")
        Notifications.push(payload())
        val posted = Notifications.posted.single()
        // Empties the started-activity queue, so the checks below see only what the intents start.
        while (shadowOf(app).nextStartedActivity != null) continue
        posted.deleteIntent.send()
        Login.idle()
        assertEquals(1, Notifications.runJobs())
        // Dismissing runs a job too, but it opens nothing and sends the page no event.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(page.events("notifications").isEmpty())
        posted.contentIntent.send()
        Login.idle()
        assertEquals(1, Notifications.runJobs())
        // The tap opens WebLoginActivity, and the page then gets a push event whose userInfo
        // carries the payload's caseId.
        assertEquals(WebLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val detail = page.awaitEvent("notifications", "push").detail as Map<*, *>
        val userInfo = (detail["notification"] as Map<*, *>)["userInfo"] as Map<*, *>
        assertEquals("C-1", userInfo["caseId"])
    }

    // a notification payload with a title but no body is delivered without failing (and shows nothing itself)
    @Test
    fun notificationWithTitleOnlyIsAccepted() {
        signedInPage()
        // A notification message with only gcm.n.title, no body and no data payload.
        val message = RemoteMessage(Bundle().apply { putString("google.to", "sender@fcm.googleapis.com"); putString("gcm.n.title", "Case C-1") })
        assertTrue(PushServiceStandIn.deliver(app, message))
        assertTrue(Notifications.posted.isEmpty())
    }

    @Test
    fun payloadWithoutC2dmIsDroppedAndContentAvailableGoesToThePage() {
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java).setup().get())
        page.listen("notifications", "push")
        // A payload without c2dm is dropped, with no notification and no page event.
        Notifications.push(mapOf("caseId" to "C-1"))
        // With content-available and a null title nothing is shown. The page gets the message with
        // the app name as its title.
        Notifications.push(payload("content-available" to 1, "title" to null))
        assertTrue(Notifications.posted.isEmpty())
        val notification = (page.awaitEvent("notifications", "push").detail as Map<*, *>)["notification"] as Map<*, *>
        assertEquals("Needs your approval", notification["body"])
        assertEquals(appCtx.getString(com.lanritec.mobileclient.web.R.string.app_name), notification["title"])
        // Exactly one event in total confirms that the first push sent none.
        assertEquals(1, page.events("notifications").size)
    }

    /**
     * Copies the object's keys and values into a map, so params can be compared with a plain map.
     */
    private fun JSONObject.toMap() = keys().asSequence().associateWith { get(it) }
}
