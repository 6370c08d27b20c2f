package com.lanritec.mobileclient.clientstore

import android.net.Uri
import android.webkit.WebResourceRequest
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J7: with offline support on, the portal is the client store's entry point and its requests are answered from items. */
class OfflinePortalTest : AppTest() {

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun portalIsServedFromItems() {
        ContainerConfigManager.getContainerConfiguration().let {
            ContainerConfigManager.setContainerConfiguration(it.copy(offline = it.offline.copy(enabled = true)))
        }
        val webView = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()).webView
        assertEquals(server.baseUrl() + "offline%2Findex.html", shadowOf(webView).lastLoadedUrl)
        val client = webView.webViewClient
        val entry = client.shouldInterceptRequest(webView, request(shadowOf(webView).lastLoadedUrl))!!
        assertEquals("text/html", entry.mimeType)
        assertTrue(entry.data.reader().readText().contains("<title>MobileApp offline</title>"))
        val script = client.shouldInterceptRequest(webView, request(server.baseUrl() + "offline/app.js"))!!
        assertTrue(script.data.reader().readText().contains("addEventListener"))
        assertNull(client.shouldInterceptRequest(webView, request("http://elsewhere.test/offline/app.js")))
    }
}
