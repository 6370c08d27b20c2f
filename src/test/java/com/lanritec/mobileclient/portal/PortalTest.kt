/*
 * Checks what the main activity hosts under the "mainFragment" tag after opening with or without a
 * sign-in intent. Portal stands in for the WebView, intercepting, fetching and configuring the
 * portal page against the test server. Failures reach the app in two ways: either intercept
 * returns the app's own 503 answer, or a fetched HTTP error code is passed back through httpError.
 * tapError then reads the error screen, taps its button and checks that the portal fragment was
 * replaced.
 */
package com.lanritec.mobileclient.portal

import android.content.Intent
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.layout.LegacyPortalLayout
import com.lanritec.mobileclient.web.layout.MainNavPortalLayout
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.LayoutType
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import server.PlatformServer
import splitties.init.appCtx
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/** After sign-in the main activity shows the portal, with its browser session, and its error screens. */
class PortalTest : AppTest() {

    /**
     * Idles after setup so work posted while the activity was created runs before the assertions.
     */
    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(WebMainActivity::class.java, intent).setup().get().also { idle() }

    private fun portal(activity: WebMainActivity) = activity.supportFragmentManager.findFragmentByTag("mainFragment")

    @Test
    fun signedInUserGetsConfiguredPortal() {
        val activity = open(Login.signIn())
        assertTrue(portal(activity) is MainNavPortalLayout)
        val portal = Portal(Page.of(activity))
        // The access group "MobileApp:Users" is URL-encoded, so its colon becomes %3A; mainNav is
        // present because the default layout is main navigation.
        assertEquals("${server.baseUrl()}?accessGroup=MobileApp%3AUsers&portal=MobilePortal&mainNav=MainNavigation", portal.url)
        // The only extra header on the portal request is the channel id.
        assertEquals(mapOf("Pega-Channel-Id" to "MobileChannel"), portal.headers)

        portal.load()
        // After loading, the WebView cookie store holds a Pega-RULES cookie for the server.
        assertTrue(CookieManager.getInstance().getCookie(server.baseUrl()).contains("Pega-RULES="))
        val tabs = activity.findViewById<BottomNavigationView>(IdRes.Navigation).menu
        // The tab titles come from the configuration the page passed to __pms.configure.
        assertEquals(listOf("Home", "Customers", "Tasks"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
    }

    @Test
    fun legacyLayoutShowsThePortalWithoutTabBar() {
        // The layout type is switched before the activity is opened, so the legacy fragment is
        // created.
        ContainerConfigManager.setContainerConfiguration(ContainerConfigManager.getContainerConfiguration().let {
            it.copy(layout = it.layout.copy(type = LayoutType.Legacy))
        })
        val activity = open()
        assertTrue(portal(activity) is LegacyPortalLayout)
        val page = Page.of(activity)
        // The legacy URL carries no mainNav parameter.
        assertEquals("${server.baseUrl()}?accessGroup=MobileApp%3AUsers&portal=MobilePortal", Portal(page).url)
        assertEquals(View.VISIBLE, page.webView.visibility)
        assertNull(activity.findViewById<View>(IdRes.Navigation))
    }

    /** The error screen's message; its button is tapped and the portal must be a new one. */
    private fun tapError(activity: WebMainActivity): String {
        // The error screen appears asynchronously, so this waits for its message view.
        val message = Login.await { activity.findViewById<TextView>(R.id.error_message) }.text.toString()
        val before = portal(activity)
        activity.findViewById<Button>(R.id.error_button).performClick()
        idle()
        // The button replaces the portal fragment with a new instance rather than reusing the old
        // one.
        assertNotSame(before, portal(activity))
        return message
    }

    @Test
    fun sessionRequestWithoutSignInShowsSessionExpired() {
        val activity = open()
        val portal = Portal(Page.of(activity))
        // Without sign-in the app answers the page request itself with 503, and the error screen
        // reports an expired session.
        assertEquals(503, portal.intercept()?.statusCode)
        assertEquals(activity.getString(com.lanritec.mobileclient.lib.R.string.session_expired_error_message), tapError(activity))
        // the rebuilt portal tries the session again
        assertEquals(503, Portal(Page.of(activity)).intercept()?.statusCode)
    }

    @Test
    fun sessionEndedOnServerShowsSessionExpired() {
        val activity = open(Login.signIn())
        val portal = Portal(Page.of(activity)).load()
        // Logging off with the browser's own cookie ends that session on the server only, while
        // the app still holds its sign-in.
        val logOff = URL("${server.baseUrl()}offlinehttp/DataSync/pzLogoffService").openConnection() as HttpURLConnection
        logOff.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(server.baseUrl()))
        assertEquals(200, logOff.responseCode)
        // the page reloaded after the server ended its session
        assertNull(portal.intercept())
        // The app now lets the request through, but the server answers 401; reporting that code
        // leads to the session-expired screen.
        val (code, _) = portal.fetch()
        assertEquals(401, code)
        portal.httpError(code)
        assertEquals(activity.getString(com.lanritec.mobileclient.lib.R.string.session_expired_error_message), tapError(activity))
        // the rebuilt portal signs in to a new browser session
        Portal(Page.of(activity)).load()
    }

    @Test
    fun serverOutOfReachShowsNoConnection() {
        val activity = open(Login.signIn())
        // Stopping the server after sign-in makes the app answer 503 itself and show the
        // no-connection message.
        server.stop()
        assertEquals(503, Portal(Page.of(activity)).intercept()?.statusCode)
        assertEquals(activity.getString(com.lanritec.mobileclient.lib.R.string.no_connection_error_message), tapError(activity))
    }

    @Test
    fun portalRefusingTheAccessGroupSignsOutWithPermissionsMessage() {
        val intent = Login.signIn()
        // The access group is changed after the sign-in intent is built but before the activity
        // opens, so the portal URL carries it and the server refuses with 403.
        PegaCoreHolder.pegaCore.accessGroup = "Other:Managers"
        val portal = Portal(Page.of(open(intent)))
        assertNull(portal.intercept())
        val (code, _) = portal.fetch()
        assertEquals(403, code)
        portal.httpError(code)
        // A 403 sends the user back to login with the permissions message and clears the OIDC
        // authorization header.
        val login = Login.nextStarted()
        assertEquals(appCtx.getString(com.lanritec.mobileclient.lib.R.string.insufficient_permissions_error_message),
            login.getStringExtra("LOGIN_MESSAGE"))
        assertNull(PegaCoreHolder.pegaCore.getOidcSession().getAuthorizationHeader())
    }

    @Test
    fun mobileAuthenticationDisabledOnServerShowsItsScreen() {
        server.stop()
        // The stub data is copied so that only this test's server sees the changed property.
        val data = Files.createTempDirectory("portal-data")
        val source = Paths.get("stubs/server/data")
        // Files.walk yields each directory before its contents, so directories exist before files
        // are copied into them; REPLACE_EXISTING lets the already existing temp root be copied
        // over.
        Files.walk(source).forEach { Files.copy(it, data.resolve(source.relativize(it).toString()), StandardCopyOption.REPLACE_EXISTING) }
        Files.writeString(data.resolve("server.properties"), Files.readString(data.resolve("server.properties")).replace("mobile_auth=enabled", "mobile_auth=disabled"))
        // Port 0 takes a free port, so the configured serverUrl must be updated to the new base
        // URL.
        server = PlatformServer.start(0, data)
        ContainerConfigManager.setContainerConfiguration(ContainerConfigManager.getContainerConfiguration().copy(serverUrl = server.baseUrl()))
        val activity = open(Login.signIn())
        assertEquals(503, Portal(Page.of(activity)).intercept()?.statusCode)
        assertEquals(activity.getString(com.lanritec.mobileclient.lib.R.string.authservice_disabled_error_message), tapError(activity))
    }
}
