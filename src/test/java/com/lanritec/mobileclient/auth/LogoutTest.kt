/*
 * Drives sign-out from the page bridge and from the PIN screen against the test server, then
 * checks the app's state and the server's. Each test first builds WebMainActivity from the intent
 * Login.signIn() returns, so a session exists before sign-out starts. Sign-out goes through a
 * confirmation dialog and ends by starting WebLoginActivity, so the tests poll with Login.await
 * until that start appears. The server side is checked with a separate OkHttpClient that sends the
 * saved token by hand.
 */
package com.lanritec.mobileclient.auth

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.task.AuthTokenManager
import com.lanritec.mobileclient.sdk.storage.SecureStorage
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import splitties.init.appCtx

/**
 * The page's `authentication.invalidate()` asks, revokes the tokens, clears them and shows the login screen; a
 * cancelled confirmation keeps the session; the PIN screen's logout key signs out the same way.
 */
class LogoutTest : AppTest() {

    @Test
    fun invalidateFromPageSignsOut() {
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        // The token is kept before sign-out because the server checks at the end need its access
        // and refresh values after the app has dropped its copy.
        val token = AuthTokenManager.INSTANCE.oidcToken!!
        assertEquals(true, Page.of(main).call("__authentication", "invalidate").await().resolved)
        // Login.confirmDialog() runs on every poll, so whichever poll finds the dialog answers it.
        // Started activities other than the login screen turn into null through takeIf, so the
        // poll goes on.
        val login = Login.await { Login.confirmDialog(); shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == WebLoginActivity::class.java.name } }
        // A plain sign-out carries no LOGIN_MESSAGE extra, unlike the session-expired path, which
        // sets one.
        assertNull(login.getStringExtra("LOGIN_MESSAGE"))
        assertFalse(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
        // AuthTokenManager keeps its storage in a private static field, so it is read by
        // reflection to prove the stored token entry is gone.
        assertNull((AuthTokenManager::class.java.getDeclaredField("storage").apply { isAccessible = true }.get(null) as SecureStorage).get("oidc_token"))
        val userInfo = Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").header("Authorization", "Bearer ${token.accessToken}").build()
        // The revoked access token is now refused by the server with 401.
        assertEquals(401, OkHttpClient().newCall(userInfo).execute().use { it.code })
        val refresh = FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", token.refreshToken!!).add("client_id", "mobile-client").build()
        // The old refresh token is refused with 400, so it can no longer mint new tokens.
        assertEquals(400, OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "oauth2/v1/token").post(refresh).build()).execute().use { it.code })
    }

    @Test
    fun signInAgainAfterSignOut() {
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        Page.of(main).call("__authentication", "invalidate").await()
        val login = Login.await { Login.confirmDialog(); shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == WebLoginActivity::class.java.name } }
        // the login screen's "Sign in" opens the browser again
        assertEquals(WebMainActivity::class.java.name, Login.signIn(login = login).component?.className)
        // The second sign-in makes the session authenticated again after the first sign-out
        // cleared it.
        assertTrue(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
    }

    @Test
    fun cancelledSignOutKeepsSession() {
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        Page.of(main).call("__authentication", "invalidate").await()
        // The confirmation is the latest AlertDialog that is showing, and it is answered with its
        // negative button instead of Login.confirmDialog().
        val dialog = Login.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Queued main-looper work runs before the checks, so any sign-out step the answer
        // triggered would already show in them.
        Login.idle()
        assertTrue(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
        assertFalse(main.isFinishing)
        // The app's own client still gets 200 from userinfo, so the tokens were not revoked.
        assertEquals(200, PegaCoreHolder.pegaCore.authClient.newCall(Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").build()).execute().use { it.code })
    }

    @Test
    fun pinScreenLogoutKeySignsOut() {
        val config = ContainerConfigManager.getContainerConfiguration()
        // With PinMode.app the test waits until the PIN screen's logout key is shown in the main
        // activity before clicking it.
        ContainerConfigManager.setContainerConfiguration(config.copy(authentication = config.authentication.copy(pinMode = PinMode.app)))
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        Login.await { main.findViewById<View>(R.id.pinKeyLogout)?.takeIf { it.isShown } }.performClick()
        val login = Login.await { Login.confirmDialog(); shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == WebLoginActivity::class.java.name } }
        assertNull(login.getStringExtra("LOGIN_MESSAGE"))
        assertFalse(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
        // Signing out from the PIN screen also removes the PIN_state entry from public
        // preferences.
        assertNull(PegaCoreHolder.pegaCore.publicPreferences.get("PIN_state"))
    }
}
