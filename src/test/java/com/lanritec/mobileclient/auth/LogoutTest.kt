package com.lanritec.mobileclient.auth

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.task.AuthTokenManager
import com.lanritec.mobileclient.sdk.storage.SecureStorage
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import splitties.init.appCtx

/** J5: the page's `authentication.invalidate()` asks, revokes the tokens, clears them and shows the login screen. */
class LogoutTest : AppTest() {

    @Test
    fun invalidateFromPageSignsOut() {
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        val token = AuthTokenManager.INSTANCE.oidcToken!!
        assertEquals(true, Page.of(main).call("__authentication", "invalidate").await().resolved)
        val login = Login.await { Login.confirmDialog(); shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == WebLoginActivity::class.java.name } }
        assertNull(login.getStringExtra("LOGIN_MESSAGE"))
        assertFalse(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
        assertNull(SecureStorage(appCtx, "AUTHENTICATION").get("oidc_token"))
        for (revoked in listOf(token.accessToken, token.refreshToken)) {
            val call = Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").header("Authorization", "Bearer $revoked").build()
            assertEquals(401, OkHttpClient().newCall(call).execute().use { it.code })
        }
    }
}
