/*
 * Tests the browser sign-in that starts at WebLoginActivity and ends in ExportedActivity.
 * Login.launch opens the login screen, and tapSignIn and openBrowser capture the browser request.
 * Login.authorize returns the redirect URI, or null when the credentials are refused, and
 * Login.deliver hands a redirect to the browser's ExportedActivity. The outcome is then read from
 * the OIDC session, the secure token storage, the login screen's message view or the next started
 * activity.
 */
package com.lanritec.mobileclient.auth

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.UserInfo
import com.lanritec.mobileclient.sdk.oidc.task.AuthTokenManager
import com.lanritec.mobileclient.sdk.storage.SecureStorage
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import splitties.init.appCtx
import java.time.Duration

/** Sign-in from the login screen through the browser and ExportedActivity's redirect. */
class OidcLoginTest : AppTest() {

    @Test
    fun signInOpensMain() {
        // Login.signIn runs the whole flow and returns the intent that opened the main screen.
        val main = Login.signIn()
        assertEquals(WebMainActivity::class.java.name, main.component?.className)
        val session = PegaCoreHolder.pegaCore.getOidcSession()
        assertTrue(session.isAuthenticated)
        assertEquals("ann@mobileapp", session.getSessionInfo().getClaim<String>(UserInfo.Key.SUBJECT))
        // The storage is a private static field of AuthTokenManager, read by reflection to prove
        // that the token was saved.
        val storage = AuthTokenManager::class.java.getDeclaredField("storage").apply { isAccessible = true }.get(null) as SecureStorage
        assertNotNull(storage.get("oidc_token"))
    }

    // The login button, once ready to be pressed, offers sign-in rather than saying it is in progress.
    @Test
    fun readyLoginButtonIsLabelledSignIn() {
        val login = Login.launch()
        // The main looper's clock moves one second ahead, so delayed updates to the button have
        // run before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(login.getString(R.string.sign_in), login.findViewById<TextView>(R.id.login_button).text.toString())
    }

    @Test
    fun wrongPasswordLeavesUserOnLoginScreen() {
        val login = Login.launch()
        Login.tapSignIn(login)
        val browser = Login.openBrowser()
        // Wrong credentials yield no redirect, so nothing is delivered to ExportedActivity.
        assertNull(Login.authorize(browser.url, Login.USER, "wrong"))
        // the user leaves the browser's sign-in page and comes back to the app
        browser.exported.pause().resume()
        // A second of looper time passes before the check, which expects the cancelled message
        // once the user is back without a redirect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(login.getString(R.string.cancelled), Login.await { message(login) })
        assertFalse(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
    }

    @Test
    fun forgedStateIsRefused() {
        val login = Login.launch()
        Login.tapSignIn(login)
        val browser = Login.openBrowser()
        val redirect = Login.authorize(browser.url, Login.USER, Login.PASSWORD)!!
        // The state parameter is replaced, so the redirect no longer matches the request the app
        // made. The app then shows the generic unknown-error message and stays signed out.
        Login.deliver(browser, Uri.parse(redirect.toString().replace(redirect.getQueryParameter("state")!!, "forged")))
        assertEquals(login.getString(R.string.unknown_error), Login.await { message(login) })
        assertFalse(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
    }

    @Test
    fun otherUserIsAskedAndOldDataWiped() {
        // A different saved subject turns this sign-in into a change of user.
        PegaCoreHolder.pegaCore.preferences.putString("subject_key", "bob@mobileapp")
        // The previous user's data is a file that must survive until the switch is confirmed.
        val old = File(appCtx.filesDir, "bob.txt").apply { writeText("bob's") }
        val login = Login.launch()
        Login.tapSignIn(login)
        val browser = Login.openBrowser()
        Login.deliver(browser, Login.authorize(browser.url, Login.USER, Login.PASSWORD)!!)
        // A dialog asks before the switch; while it shows, the old file still exists, as the next
        // line checks.
        Login.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(old.exists())
        // Confirming wipes the old file and opens the main screen, whose start is read from the
        // application's shadow.
        assertEquals(WebMainActivity::class.java.name, Login.await { Login.confirmDialog(); shadowOf(login.application).nextStartedActivity }.component?.className)
        assertFalse(old.exists())
        // The stored subject now names the user who just signed in.
        assertEquals("ann@mobileapp", PegaCoreHolder.pegaCore.preferences.getString("subject_key"))
    }

    /**
     * Returns the text only when the view is shown and not empty, so Login.await keeps polling
     * until a real message appears.
     */
    private fun message(login: Activity): String? =
        login.findViewById<TextView>(R.id.login_message)?.takeIf { it.isShown }?.text?.toString()?.takeIf { it.isNotEmpty() }
}
