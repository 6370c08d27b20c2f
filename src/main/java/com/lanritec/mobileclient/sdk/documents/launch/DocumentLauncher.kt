/*
 * Opens a document in an external app through a system chooser and suspends until the user returns
 * to the activity. When launch gets an http or https address, it downloads the file into the
 * activity's cache directory and registers it with DocumentStoreCoordinator; any other string is
 * used directly as a store key. The key is then opened to get a File, the LaunchStrategy turns it
 * into an intent, the chooser is shown, and the document is closed once the activity resumes.
 * Store calls that report through callbacks are turned into suspension with suspendCoroutine.
 * Lifecycle observer work is switched to the main thread.
 */
package com.lanritec.mobileclient.sdk.documents.launch

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.documents.mimeType
import com.lanritec.mobileclient.sdk.documents.store.DocumentException
import com.lanritec.mobileclient.sdk.documents.store.DocumentStoreCoordinator
import com.lanritec.mobileclient.sdk.documents.store.InternalDocumentError
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await
import com.lanritec.mobileclient.sdk.webview.WebViewCookieJar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DocumentLauncher {
    companion object {
        private const val TAG = "DocumentLauncher"
    }

    /**
     * Takes the name from the filename parameter of Content-Disposition, whether quoted or not, so
     * `attachment; filename="a.pdf"` gives a.pdf. Without that header it falls back to the last
     * URL path segment.
     */
    private fun Response.fileName(): String {
        header("Content-Disposition")
            ?.replace(Regex("(?i)^.*;\\s?filename=\"?([^\"]+)\"?.*$"), "$1")
            ?.let { return it }

        return request.url.pathSegments.last()
    }

    /**
     * Downloads a file from provided uri to passed [directory]
     * @returns the key under which the downloaded file was registered in [DocumentStoreCoordinator]
     */
    private suspend fun downloadFile(
        directory: File,
        uri: HttpUrl
    ): String {
        val request = Request.Builder()
            .get()
            .url(uri)
            .build()

        // Uses the SDK's authenticated client with cookies from WebViewCookieJar, and await
        // suspends until the call completes.
        val response = PegaCoreHolder.getPegaCore()
            .authClient
            .newBuilder()
            .cookieJar(WebViewCookieJar())
            .build()
            .newCall(request).await()

        if (response == null || !response.isSuccessful) {
            Logger.error(TAG, "Failed to download file, code=${response?.code}, body=${response?.body?.string()}")
            throw DocumentException(InternalDocumentError("Unable to download given file"))
        }

        Logger.debug(TAG, "Response received, saving received file with suggested name = ${response.fileName()}")

        // Keeping only the last name component drops any path prefix, so "../x/a.pdf" becomes
        // a.pdf. The canonical check below still rejects a name such as "..", whose file would
        // resolve to the directory's parent.
        val destinationFile = File(directory, File(response.fileName()).name)
        if (destinationFile.canonicalFile.parentFile != directory.canonicalFile) {
            Logger.error(TAG, "Rejected file name outside of target directory: ${response.fileName()}")
            throw DocumentException(InternalDocumentError("Unable to download given file"))
        }
        destinationFile.sink()
            .buffer().use { sink ->
                response.body?.source()?.use { source ->
                    sink.writeAll(source)
                }
            }

        Logger.debug(TAG, "File saved successfully into cache dir")

        // Suspends until the store passes back the key it registered the file under. A failure
        // Result given to the callback is thrown here instead.
        return suspendCoroutine<String> { continuation ->
            DocumentStoreCoordinator.addDocument(
                destinationFile,
                continuation::resumeWith
            )
        }
    }

    /**
     * Runs [block] on the main thread, switching to it when called from another thread.
     */
    private suspend fun <T> ensureMainThread(block: () -> T): T {
        // myLooper is null on threads that have no looper, so those threads also count as off the
        // main thread.
        return if (Looper.getMainLooper() != Looper.myLooper()) {
            withContext(Dispatchers.Main) {
                block()
            }
        } else {
            block()
        }
    }

    /**
     * Launches external app to handle document at given [url].
     * @returns when the document is closed in the external app.
     */
    suspend fun launch(
        strategy: LaunchStrategy,
        activity: AppCompatActivity,
        url: String,
        givenMimeType: String? = null
    ) {
        val fileUrl: String
        // This prefix also matches https. Any other string is taken as a key already known to
        // DocumentStoreCoordinator.
        if (url.startsWith("http")) {
            Logger.debug(TAG, "External file url, downloading the file...")
            val uri = url.toHttpUrlOrNull()
                ?: throw DocumentException(InternalDocumentError("Could not parse given url=$url"))
            fileUrl = downloadFile(activity.cacheDir, uri)
        } else {
            fileUrl = url
        }

        val file = suspendCoroutine<File> { continuation ->
            DocumentStoreCoordinator.openDocument(fileUrl, continuation::resumeWith)
        }

        // An explicit MIME type from the caller takes precedence over the one derived from the
        // file.
        val mimeType = givenMimeType ?: file.mimeType()
        Logger.debug(TAG, "Launching file with type=$mimeType")

        val intent = strategy.createIntent(
            context = activity,
            file = file,
            type = mimeType
        )

        launchChooser(activity, intent, strategy.requestCode)

        Logger.debug(TAG, "Chooser finished, closing the document")
        // Pairs with the openDocument call above and runs once the chooser flow has returned.
        suspendCoroutine<Unit> { continuation ->
            DocumentStoreCoordinator.closeDocument(fileUrl, continuation::resumeWith)
        }
    }

    private suspend fun launchChooser(
        activity: AppCompatActivity,
        intent: Intent,
        requestCode: Int
    ) {
        val observer = IntentChooserObserver()

        // The observer is registered before the chooser starts, so the activity's next onResume is
        // seen when the user comes back from the chooser or the chosen app. Lifecycle observers
        // must be added and removed on the main thread.
        ensureMainThread {
            activity.lifecycle.addObserver(observer)
            activity.startActivity(Intent.createChooser(intent, activity.getString(requestCode)))
        }

        suspendCoroutine<Unit> { continuation ->
            observer.setContinuation(continuation)
        }

        ensureMainThread {
            activity.lifecycle.removeObserver(observer)
        }
    }

    /**
     * Resumes the waiting coroutine once the activity is resumed again.
     */
    private class IntentChooserObserver : DefaultLifecycleObserver {

        private var continuation: Continuation<Unit>? = null

        fun setContinuation(continuation: Continuation<Unit>) {
            this.continuation = continuation
        }

        /**
         * Clearing the field means each continuation is resumed at most once, so a later onResume
         * does nothing until setContinuation is called again.
         */
        override fun onResume(owner: LifecycleOwner) {
            continuation?.resume(Unit)
            continuation = null
        }
    }
}
