/*
 * Checks how the app's authenticated client handles a 401 after sign-in. Between sign-in and the
 * call, expireTokens and endSession change the token state on the server. The probe is userInfo(),
 * which calls the userinfo endpoint through authClient and returns only the status code.
 */
package com.lanritec.mobileclient.auth

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import splitties.init.appCtx

/** A 401 on an authenticated call refreshes the token once and retries; a failed refresh ends at the login screen. */
class TokenRefreshTest : AppTest() {

    private fun userInfo() = PegaCoreHolder.pegaCore.authClient
        .newCall(Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").build()).execute().use { it.code }

    @Test
    fun expiredTokenIsRefreshed() {
        Login.signIn()
        val before = PegaCoreHolder.pegaCore.getOidcSession().getAccessToken()
        // Once the server expires the tokens, the call still ends in 200, and the session then
        // holds a different access token, so a refresh took place.
        server.expireTokens()
        assertEquals(200, userInfo())
        assertNotEquals(before, PegaCoreHolder.pegaCore.getOidcSession().getAccessToken())
    }

    @Test
    fun failedRefreshShowsSessionExpired() {
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        // After the session ends, the refresh fails too. The call returns 401, and the login
        // screen opens with the session-expired message.
        endSession()
        assertEquals(401, userInfo())
        val login = Login.await { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == WebLoginActivity::class.java.name } }
        assertEquals(appCtx.getString(R.string.session_expired_error_message), login.getStringExtra("LOGIN_MESSAGE"))
        assertFalse(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
    }
}
