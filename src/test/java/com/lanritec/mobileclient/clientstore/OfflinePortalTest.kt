package com.lanritec.mobileclient.clientstore

import android.net.Uri
import android.webkit.WebResourceRequest
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.portal.Portal
import com.lanritec.mobileclient.sdk.documents.store.DocumentStoreCoordinator
import com.lanritec.mobileclient.web.R
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.layout.offlineindicator.OfflineIndicatorState
import com.lanritec.mobileclient.web.layout.offlineindicator.OfflineIndicatorView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

/** With offline support on, the portal is the client store's entry point and its requests are answered from items. */
class OfflinePortalTest : AppTest() {

    /**
     * Only the URL matters to the interception; the rest describes a plain GET with no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Turns offline support on, signs in (first sync) and opens the portal. */
    private fun offlinePortal(): Page {
        // Offline support must be on before the activity is built, since the signed-in start then
        // opens the portal.
        ContainerConfigManager.getContainerConfiguration().let {
            ContainerConfigManager.setContainerConfiguration(it.copy(offline = it.offline.copy(enabled = true)))
        }
        return Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
    }

    @Test
    fun portalIsServedFromItems() {
        val webView = offlinePortal().webView
        // The portal's URL is the server's base plus the encoded item name, "/" as %2F.
        assertEquals(server.baseUrl() + "offline%2Findex.html", shadowOf(webView).lastLoadedUrl)
        val client = webView.webViewClient
        // Answered from the stored items, not the network.
        val entry = client.shouldInterceptRequest(webView, request(shadowOf(webView).lastLoadedUrl))!!
        assertEquals("text/html", entry.mimeType)
        assertTrue(entry.data.reader().readText().contains("<title>MobileApp offline</title>"))
        // The unencoded item path on the same server is served from items too.
        val script = client.shouldInterceptRequest(webView, request(server.baseUrl() + "offline/app.js"))!!
        assertTrue(script.data.reader().readText().contains("addEventListener"))
        // Another host is not intercepted: null leaves the request to the WebView.
        assertNull(client.shouldInterceptRequest(webView, request("http://elsewhere.test/offline/app.js")))
    }

    /**
     * With offline on, a picked file goes to the client store, which serves it (here to documents.upload).
     * An item written with it uploads the file on the next sync; the server already held the start of it (an
     * earlier upload broke off), answers 422 with what it has, and the upload resumes there.
     */
    @Test
    fun storedFileIsServedAndItsUploadResumes() {
        val page = offlinePortal()
        // The fixed seed gives the same 20000 bytes on every run.
        val bytes = Random(15).nextBytes(20000)
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        var added: Result<String>? = null
        // The callback sets added; the await below polls until it is non-null.
        DocumentStoreCoordinator.addDocument(picked) { added = it }   // as documents.pick does with the picked file
        val document = Login.await { added }.getOrThrow()
        // The document is the failure message, so a wrong URL shows in the report.
        assertTrue(document, document.startsWith("clientstore://"))
        val served = page.call("documents", "upload", document, server.baseUrl() + "documents", "", emptyMap<String, Any>()).await()
        // The server's JSON body names the file it stored.
        val name = JSONObject(served.value.asMap()["body"] as String).getString("name")
        assertArrayEquals(bytes, Files.readAllBytes(server.stateDir().resolve("documents").resolve(name)))

        val reference = document.removePrefix("clientstore://").substringBeforeLast(".")
        // The server already holds the first 5000 bytes, as from an upload that broke off.
        Files.write(server.stateDir().resolve("uploads").resolve(reference), bytes.copyOf(5000))
        val write = mapOf("metadata" to mapOf("action" to "writeItem", "type" to "ATTACHMENT", "handle" to "photo-1"), "data" to emptyMap<String, Any>())
        val item = mapOf("type" to "ATTACHMENT", "handle" to "photo-1", "url" to document, "actions" to listOf(write))
        assertTrue(page.call("clientstore", "writeItems", listOf(item)).await().resolved)
        assertTrue(page.call("clientstore", "start").await(20000).resolved)
        // After the resumed upload the server holds all 20000 bytes.
        assertArrayEquals(bytes, Files.readAllBytes(server.stateDir().resolve("uploads").resolve(reference)))
        assertTrue(Files.readString(server.stateDir().resolve("actions.jsonl")).contains("\"result\":\"applied\""))
    }

    /** A failure the server reports in the stream fails the sync; the offline indicator shows it, and its retry syncs. */
    @Test
    fun serverFailureShowsOnTheIndicatorAndRetrySyncs() {
        val page = offlinePortal()
        // The page is configured with the portal's HTML as served from items.
        Portal(page).run { configurePage(intercept()!!.data.reader().readText()) }
        val indicator = page.webView.rootView.findViewById<OfflineIndicatorView>(R.id.offlineIndicator)
        // the server can no longer record what it receives (its journal is a folder now)
        val journal = server.stateDir().resolve("actions.jsonl")
        // A folder in place of the journal makes the server's writes fail with a java.nio.file
        // exception, reported in the stream.
        Files.delete(journal)
        Files.createDirectory(journal)
        val failed = page.call("clientstore", "start").await(20000)
        assertTrue(failed.errorMessage, failed.errorMessage!!.startsWith("Server failure occurred: java.nio.file."))
        Login.await { indicator.state.takeIf { it == OfflineIndicatorState.SYNC_FAILED } }
        // The folder is empty, so it can be deleted; the server can record again and the retry
        // succeeds.
        Files.delete(journal)
        // Tapping the indicator's label retries the sync.
        indicator.label.performClick()
        Login.await { indicator.state.takeIf { it == OfflineIndicatorState.SYNCED } }
    }
}
