/*
 * Exercises WebMainActivity's JavaScript bridge through the Page helper. initialValue reads a
 * plugin property, call returns a reply to await, and send fires a call without waiting for a
 * reply. listen and awaitEvent follow plugin events, and scripts holds the JavaScript the app ran
 * in the page. Most tests open the activity without signing in through openPage; useLegacyLayout
 * rewrites the container configuration, and the tests call it before building the activity.
 * Plugins are addressed by the names the page uses, and unknown names come back as errors.
 */
package com.lanritec.mobileclient.bridge

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobile.offline.clientstore.analytics.ClientStoreAnalyticsManager
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.LayoutType
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.bridge.ActionPickerFragment
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.sdk.exported.ExportedActivity
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import splitties.init.appCtx
import java.math.BigDecimal
import java.nio.file.Files
import java.util.Date

/** The page calls the app's plugins over the JavaScript bridge, under their annotation names, and gets their answers. */
class BridgeTest : AppTest() {

    /** The legacy layout shows the portal's own WebView as the top component. */
    private fun useLegacyLayout(hideBarsOnScroll: Boolean = false) {
        // The stored configuration is copied with only the layout type and the tab bar's
        // hideBarsOnScroll changed.
        val config = ContainerConfigManager.getContainerConfiguration()
        ContainerConfigManager.setContainerConfiguration(config.copy(layout = config.layout.copy(type = LayoutType.Legacy,
            tabBar = config.layout.tabBar.copy(hideBarsOnScroll = hideBarsOnScroll))))
    }

    private fun openPage(): Pair<WebMainActivity, Page> {
        // No intent is passed, so the portal opens without a sign-in.
        val activity = Robolectric.buildActivity(WebMainActivity::class.java).setup().get()
        return activity to Page.of(activity)
    }

    @Test
    fun pageGetsPluginValuesAndErrorsForUnknownNames() {
        val (_, page) = openPage()
        // Initial values arrive JSON-encoded, hence the quotes around the string. The version is
        // only checked to be present.
        assertEquals("\"Android\"", page.initialValue("__device", "systemName"))
        assertEquals("2000", page.initialValue("__network_status", "offlineGracePeriod"))
        assertNotNull(page.initialValue("__application", "version"))
        // An unknown plugin and an unknown method each reject the call with a message that names
        // them.
        assertEquals("nope plugin not found", page.call("nope", "x").await().errorMessage)
        assertEquals("Method x in __device plugin not found", page.call("__device", "x").await().errorMessage)
        // A handler that throws without a promise to reject reports to the page's console.
        page.send("__application", "openUrl", "https://example.org")
        // The error reaches the page as a console.error script the app ran there, not as a reply.
        assertTrue(page.scripts.any { it.contains("console.error(\"Failed to invoke __application.openUrl method") })
        page.set("__device", "model", "x")
        // Setting a read-only property is also reported through a page script.
        assertTrue(page.scripts.any { it.contains("Property model in __device plugin is not mutable") })
    }

    @Test
    fun decodesThePageEncoding() {
        val list = Page.decode("[(2)hin1.5,T{a:Dn1000,b:N}U]").asList()
        assertEquals(listOf("hi", BigDecimal("1.5"), true, mapOf("a" to Date(1000), "b" to null), null), list)
        assertEquals(Date(5), Page.decode("Dn5,").asDate())
        // Empty input decodes to undefined, and an unrecognised leading character makes decode
        // throw.
        assertTrue(Page.decode("").isUndefined())
        assertTrue(runCatching { Page.decode("X") }.isFailure)
    }

    @Test
    fun applicationOpensUrlsAndForwardsOpenUrlEvents() {
        val (_, page) = openPage()
        assertEquals("\"debug\"", page.initialValue("__application", "logLevel"))
        assertEquals("\"11809\"", page.initialValue("__application", "buildVersion"))
        assertEquals("\"mobileapp\"", page.initialValue("__application", "appAlias"))
        // A resolver registered for this exact VIEW intent lets openUrl find an app that can open
        // the link.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/doc")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertTrue(page.call("__application", "openUrl", "https://example.org/doc").await().resolved)
        // appCtx (the app's context) is the first test's application: androidx.startup runs its initializers once per JVM.
        val opened = page.waitFor(5000, "browser") { shadowOf(appCtx as Application).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/doc", opened.dataString)
        // Text with no URL scheme is rejected.
        assertFalse(page.call("__application", "openUrl", "no scheme").await().resolved)

        // The page listens for openurl before the deep link arrives, so the event is not missed.
        page.listen("__application", "openurl")
        val deepLink = "com.lanritec.mobileclient.web://openCase?id=C-1"
        // Launching ExportedActivity with the deep link raises openurl in the open page, with the
        // link as the detail's url.
        Robolectric.buildActivity(ExportedActivity::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(deepLink))).setup()
        assertEquals(deepLink, (page.awaitEvent("__application", "openurl").detail as Map<*, *>)["url"])
    }

    @Test
    fun deviceTakesTheBackButtonWhenThePageListens() {
        useLegacyLayout()
        // Signed in: a signed-out portal finishes at once, so whether back closed it could not be seen.
        val activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        val page = Page.of(activity)
        page.listen("__device", "backbuttonpressed")
        // Because the page listens, the back press becomes a page event instead of closing the
        // activity.
        activity.onBackPressed()
        page.awaitEvent("__device", "backbuttonpressed")

        // The page's own goBack passes its listener by: back through the WebView's history, then the portal closes.
        listOf("a", "b").forEach { shadowOf(page.webView).pushEntryToHistory(server.baseUrl() + it) }
        // The first goBack steps back through the pushed history from b to a.
        page.send("__device", "goBack")
        assertEquals(server.baseUrl() + "a", page.webView.url)
        assertFalse(activity.isFinishing)
        // With no history left, the second goBack closes the activity.
        page.send("__device", "goBack")
        assertTrue(activity.isFinishing)
        // Only the real back press raised the event; goBack did not raise it.
        assertEquals(1, page.events("__device").count { it.type == "backbuttonpressed" })
    }

    @Test
    fun uiRefreshesSizesAndShowsActionSheet() {
        useLegacyLayout(hideBarsOnScroll = true)
        val (activity, page) = openPage()
        val portal = page.webView.parentComponent as WebViewComponent
        // With bars hiding on scroll, a page that fits gets the portal's height; a taller one scrolls at full height.
        page.send("__ui", "requestHeight", 10)
        // A height of 10 fits, so the portal takes the root view's height.
        assertEquals(activity.findViewById<View>(IdRes.portalRootView).height, portal.view.layoutParams.height)
        page.send("__ui", "requestHeight", 100000)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, portal.view.layoutParams.height)

        val refresh = portal.swipeRefreshLayout
        // beginRefreshing and endRefreshing switch the portal's pull-to-refresh spinner on and
        // off.
        page.send("__ui", "beginRefreshing")
        assertTrue(refresh.isRefreshing)
        page.send("__ui", "endRefreshing")
        assertFalse(refresh.isRefreshing)

        // Each entry's userInfo is the value the call resolves with when that row is picked.
        val call = page.call("__ui", "showActionSheet", listOf(mapOf("title" to "A", "userInfo" to 1), mapOf("title" to "B", "userInfo" to "b")))
        // The bridge is idled before the fragment lookup, so the sheet has been added.
        page.idleBridge()
        val sheet = activity.supportFragmentManager.findFragmentByTag("ActionPickerFragment") as ActionPickerFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.list)
        // The list is measured and laid out by hand so its rows exist as children before one is
        // clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(1).performClick()
        // Row 1 is the second entry, so the call resolves with its userInfo "b".
        assertEquals("b", call.await().value.asString())
    }

    @Test
    fun networkStatusFollowsConnectivityUntilDeallocated() {
        val (_, page) = openPage()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        page.listen("__network_status", "offline")
        val callbacks = shadowOf(connectivity).networkCallbacks
        // Every registered callback gets onLost, as it would when the network drops.
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(7) as Network) }
        page.awaitEvent("__network_status", "offline")
        // After the offline event, the onLine property reads false.
        assertEquals(false, page.property("__network_status", "onLine")?.asBoolean())

        val registered = shadowOf(connectivity).networkCallbacks.size
        page.webView.destroy()
        page.idleBridge()
        // Destroying the WebView unregisters the plugin's network callback, which leaves one
        // callback fewer.
        assertEquals(registered - 1, shadowOf(connectivity).networkCallbacks.size)
    }

    @Test
    fun analyticsSendUploadsTheRecordedLogbooks() {
        val (_, page) = openPage()
        // a logbook ended while the phone is offline stays queued for the next send
        val connectivity = appCtx.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A filter that accepts every event lets the logged step be recorded in the logbook.
        ClientStoreAnalyticsManager.registerEventFilter("PageLogbook") { _, _ -> true }
        ClientStoreAnalyticsManager.openLogbook("PageLogbook", appName = "app", userId = "ann")
        ClientStoreAnalyticsManager.logEvent("PageLogbook", 1, mapOf("step" to "recorded"))
        ClientStoreAnalyticsManager.closeLogbook("PageLogbook")
        // The network comes back before send, so the queued logbook can go out.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        assertTrue(page.call("analytics", "send").await().resolved)
        val events = server.stateDir().resolve("events.jsonl")
        // The upload is confirmed on the server's events file, polled until a line names both the
        // logbook and the recorded step.
        Login.await { if (Files.exists(events)) Files.readAllLines(events).firstOrNull { "PageLogbook" in it && "recorded" in it } else null }
    }
}
