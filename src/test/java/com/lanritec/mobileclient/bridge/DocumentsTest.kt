package com.lanritec.mobileclient.bridge

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.ViewIds
import com.lanritec.mobileclient.sdk.activityresult.ResultHandlingActivity
import com.lanritec.mobileclient.sdk.documents.pick.AttachmentChooserFragment
import com.lanritec.mobileclient.sdk.documents.store.TemporaryDocumentStore
import com.lanritec.mobileclient.web.WebMainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The page picks a file (chooser, activity-result trampoline), uploads it to the server and views it. */
class DocumentsTest : AppTest() {
    private val controller by lazy { Robolectric.buildActivity(WebMainActivity::class.java).setup() }
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun newProcess() {
        // FileProvider keeps its roots per authority in a static cache: each test is a new process with new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The chooser is added by work the call starts, so the fragment is polled rather than read
     * once.
     */
    private fun Page.chooser() = waitFor(5000, "attachment chooser") {
        controller.get().supportFragmentManager.fragments.filterIsInstance<AttachmentChooserFragment>().firstOrNull()
    }

    /** Waits for the chooser a view or share starts, reads the offered file, then returns from the other app. */
    private fun Page.offered(call: Page.Call, uri: (Intent) -> android.net.Uri?): Pair<Intent, String> {
        // Every started activity up to the chooser is drained, and the earlier starts are dropped.
        val chooser = waitFor(5000, "chooser") {
            generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val offered = uri(intent)!!
        // The file must be offered through the SDK's FileProvider authority.
        assertEquals("${webView.context.packageName}.sdk.fileprovider", offered.authority)
        // The last path segment names the file inside the temporary store, so the offered bytes
        // are read straight from disk.
        val text = File(TemporaryDocumentStore.resolveStoreDirectory(webView.context), offered.lastPathSegment!!).readText()
        // Pausing and resuming stands for coming back from the other app, after which the call
        // resolves.
        controller.pause().resume()
        assertTrue(call.await().resolved)
        return intent to text
    }

    @Test
    fun picksUploadsSharesAndViewsADocument() {
        val activity = controller.get()
        val page = Page.of(activity)
        // "quarterly" is 9 bytes, which is the size checked after the pick and after the upload.
        val files = mapOf("report.txt" to "quarterly", "notes.txt" to "n").map { (name, text) -> File(activity.filesDir, name).apply { writeText(text) } }
        val pick = page.call("documents", "pick", mapOf("allowMultiple" to true))
        page.chooser().requireView().findViewById<View>(ViewIds.fileSelection).performClick()
        // The chooser starts the trampoline from a background coroutine; Robolectric logs a start in its
        // for-result list last, so waiting on that list sees the start whole before the trampoline adds its own.
        // The list also holds the login screen the activity started before, so only the trampoline's start counts.
        val trampoline = Robolectric.buildActivity(ResultHandlingActivity::class.java, page.waitFor(5000, "trampoline") {
            generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
                .firstOrNull { it.component?.className == ResultHandlingActivity::class.java.name }
        }).setup().get()
        val openDocument = shadowOf(trampoline).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDocument.action)
        val uris = files.map { FileProvider.getUriForFile(activity, "${activity.packageName}.sdk.fileprovider", it) }
        // A multiple selection comes back as clip data.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(trampoline).receiveResult(openDocument, Activity.RESULT_OK, picked)
        // Both picked files come back in clip-data order: report first, then notes.
        val (document, notes) = pick.await().value.asList().map { it as Map<*, *> }
        assertEquals("report.txt", document["name"])
        assertEquals(9, (document["size"] as Number).toInt())

        // The server echoes the name, size and params it received, and these are checked below.
        val upload = page.call("documents", "upload", document, server.baseUrl() + "documents", "case=C-1", emptyMap<String, Any>()).await()
        assertEquals(200, (upload.value.asMap()["code"] as Number).toInt())
        val received = JSONObject(upload.value.asMap()["body"] as String)
        assertEquals("report.txt", received.getString("name"))
        assertEquals(9, received.getInt("size"))
        assertEquals("case=C-1", received.getString("params"))

        // Closing takes a document out of the store.
        assertEquals("notes.txt", notes["name"])
        assertTrue(page.call("documents", "close", notes).await().resolved)
        // A second close rejects, because the first close already removed the document.
        assertFalse(page.call("documents", "close", notes).await().resolved)

        val share = page.call("documents", "share", document, emptyMap<String, Any>())
        val (send, shared) = page.offered(share) { it.getParcelableExtra(Intent.EXTRA_STREAM) }
        assertEquals(Intent.ACTION_SEND to "quarterly", send.action to shared)

        // Viewed from the server, the document is downloaded into the store first.
        val view = page.call("documents", "view", server.baseUrl() + "documents/report.txt", emptyMap<String, Any>())
        val (viewIntent, viewed) = page.offered(view) { it.data }
        assertEquals(Intent.ACTION_VIEW to "quarterly", viewIntent.action to viewed)
    }

    @Test
    fun cancelledPickRejects() {
        val page = Page.of(controller.get())
        val pick = page.call("documents", "pick", emptyMap<String, Any>())
        page.chooser().dialog!!.cancel()
        val reply = pick.await()
        assertFalse(reply.resolved)
        assertEquals("Attaching cancelled", reply.errorMessage)
    }

    @Test
    fun failedUploadRejects() {
        val page = Page.of(controller.get())
        // An id the store never issued makes the upload reject.
        val reply = page.call("documents", "upload", "unknown-id", server.baseUrl() + "documents", "", emptyMap<String, Any>()).await()
        assertFalse(reply.resolved)
    }
}
