package com.lanritec.mobileclient.auth

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** With anonymous access the login screen signs in by itself with a generated operator. */
class AnonymousLoginTest : AppTest() {

    @Test
    fun anonymousLoginOpensMain() {
        val config = ContainerConfigManager.getContainerConfiguration()
        // Anonymous access is switched on before the login screen launches, because the screen
        // signs in by itself as soon as it starts.
        ContainerConfigManager.setContainerConfiguration(config.copy(authentication = config.authentication.copy(anonymousAccess = true)))
        Login.launch()
        // An anonymous sign-in needs no browser step, so the login screen's next started activity
        // is already the main screen.
        assertEquals(WebMainActivity::class.java.name, Login.nextStarted().component?.className)
        assertTrue(PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated)
        // the stand-in names a generated operator after the channel id the operator request sent
        val userInfo = PegaCoreHolder.pegaCore.authClient.newCall(Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").build()).execute()
        assertEquals("Anonymous " + PegaCoreHolder.pegaCore.channelId, JSONObject(userInfo.body!!.string()).getString("name"))
    }

    // A channel id with a space reaches the server unchanged.
    @Test
    fun channelIdWithSpaceReachesServerUnchanged() {
        val config = ContainerConfigManager.getContainerConfiguration()
        ContainerConfigManager.setContainerConfiguration(config.copy(channelId = "Mobile Channel", authentication = config.authentication.copy(anonymousAccess = true)))
        Login.launch()
        Login.nextStarted()
        val userInfo = PegaCoreHolder.pegaCore.authClient.newCall(Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").build()).execute()
        // The expected name keeps a literal space, so any URL or form encoding of the channel id,
        // such as "Mobile+Channel" or "Mobile%20Channel", fails here.
        assertEquals("Anonymous Mobile Channel", JSONObject(userInfo.body!!.string()).getString("name"))
    }
}
