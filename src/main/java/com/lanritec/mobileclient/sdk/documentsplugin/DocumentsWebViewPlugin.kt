package com.lanritec.mobileclient.sdk.documentsplugin

import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import com.lanritec.mobileclient.sdk.documents.launch.DocumentLauncher
import com.lanritec.mobileclient.sdk.documents.launch.LaunchStrategy
import com.lanritec.mobileclient.sdk.documents.launch.ShareLaunchStrategy
import com.lanritec.mobileclient.sdk.documents.launch.ViewLaunchStrategy
import com.lanritec.mobileclient.sdk.documents.mimeType
import com.lanritec.mobileclient.sdk.documents.pick.AttachmentChooserFragment
import com.lanritec.mobileclient.sdk.documents.pick.Preset
import com.lanritec.mobileclient.sdk.documents.pick.TranscodeCallback
import com.lanritec.mobileclient.sdk.documents.pick.VideoOptions
import com.lanritec.mobileclient.sdk.documents.store.DocumentStoreCoordinator
import com.lanritec.mobileclient.sdk.documents.upload.DocumentUploader
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import com.otaliastudios.transcoder.Transcoder
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plugin.api.annotation.meta.PluginName

/**
 * Exposes the document store to JavaScript: picking files into the store, viewing and sharing them
 * in other apps, uploading them and closing them again.
 */
@PluginName(name = "documents")
class DocumentsWebViewPlugin(webView: PMCWebView) : WebViewPlugin(webView) {

    /**
     * Work of one page; cancelled when the plugin is deallocated.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * The activity is held weakly by the base class; a page outliving it gets an error.
     */
    private fun requireActivity(): AppCompatActivity =
        activity ?: throw IllegalStateException("Documents plugin is not attached to an activity")

    /**
     * Runs [block] and settles the promise with its value, or rejects it with the exception's
     * message (e.g. "Attaching cancelled" when the user cancels a pick).
     */
    private fun settle(promise: Resolver, block: suspend () -> JavaScriptValue) {
        // The SupervisorJob keeps one failed call from cancelling the others. A call cancelled by
        // deallocate also lands in the catch, because CancellationException is an Exception, so
        // its promise is rejected.
        scope.launch {
            try {
                promise.resolve(block())
            } catch (e: Exception) {
                Logger.error(TAG, "Documents call failed", e)
                promise.reject(ErrorEvent(e))
            }
        }
    }

    /**
     * Shows the attachment chooser and adds every picked file to the document store.
     * Resolves with the list of added [Document]s.
     */
    fun pick(options: JavaScriptValue, promise: Resolver) = settle(promise) {
        val map = options.asMap()
        // A missing or non-boolean allowMultiple means a single pick.
        val allowMultiple = map["allowMultiple"] as? Boolean ?: false
        val videoOptions = VideoOptions(map)
        val (action, uris) = AttachmentChooserFragment
            .newInstance(allowMultiple, videoOptions)
            .pick(requireActivity().supportFragmentManager)
        Logger.debug(TAG, "Picked ${uris.size} file(s) with action=$action")

        // Captured videos are re-encoded to the requested preset; everything else is copied as is.
        val preset = videoOptions.videoPreset.takeIf { action == MediaStore.ACTION_VIDEO_CAPTURE && it != Preset.NATIVE }
        // Files are added one after another in pick order. A failure on one rejects the whole
        // call, and the files added before it stay in the store.
        JavaScriptValue(uris.map { addToStore(it, preset).toMap() })
    }

    /**
     * Copies (or, with a [preset], transcodes) the content behind [uri] into a file and registers
     * that file in the document store.
     */
    private suspend fun addToStore(uri: Uri, preset: Preset?): Document = withContext(Dispatchers.IO) {
        val activity = requireActivity()
        val resolver = activity.contentResolver
        // The name comes from the provider's display name first, then from the last path segment,
        // and finally defaults to "document".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "document"
        val directory = File(activity.cacheDir, PICKED_DIRECTORY).apply { mkdirs() }
        // Taking File(name).name strips any directory part of the display name, so the copy stays
        // inside the picked directory. A later pick with the same name writes to the same file.
        val file = File(directory, File(name).name)
        if (preset != null) {
            // The transcoder reports through a callback, and the coroutine resumes with either its
            // result or its failure.
            suspendCoroutine<Unit> { continuation ->
                Transcoder.into(file.path)
                    .addDataSource(activity, uri)
                    .setVideoTrackStrategy(preset.videoStrategy())
                    .setListener(TranscodeCallback(continuation::resumeWith))
                    .transcode()
            }
        } else {
            // A null stream from the resolver becomes an exception, which rejects the pick.
            resolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: throw IllegalStateException("Unable to read picked file $uri")
        }

        // Size is read only after the copy or transcode has finished, so it is the size of the
        // stored file.
        val size = file.length()
        // The provider's mime type wins, and the extension-based type is only a fallback.
        val type = resolver.getType(uri) ?: file.mimeType()
        // The store reports the new id through a callback, and a failure there rejects the pick.
        val id = suspendCoroutine<String> { continuation ->
            DocumentStoreCoordinator.addDocument(file, continuation::resumeWith)
        }
        Document(id, file.name, size, type)
    }

    /**
     * Opens the document (a store id or an http(s) url) in an external viewer.
     */
    fun view(url: JavaScriptValue, options: JavaScriptValue, promise: Resolver) =
        launch(ViewLaunchStrategy, url, options, promise)

    /**
     * Offers the document (a store id or an http(s) url) to other apps through the share sheet.
     */
    fun share(url: JavaScriptValue, options: JavaScriptValue, promise: Resolver) =
        launch(ShareLaunchStrategy, url, options, promise)

    private fun launch(strategy: LaunchStrategy, url: JavaScriptValue, options: JavaScriptValue, promise: Resolver) =
        settle(promise) {
            DocumentLauncher().launch(
                strategy,
                requireActivity(),
                documentUrl(url),
                options.asMap()["mimeType"] as? String
            )
            JavaScriptValue.undefinedValue()
        }

    /**
     * Uploads a stored document to [url] as a multipart form; resolves with the server's
     * {code, body}.
     */
    fun upload(document: JavaScriptValue, url: JavaScriptValue, params: JavaScriptValue, options: JavaScriptValue, promise: Resolver) =
        settle(promise) {
            DocumentUploader().upload(
                documentUrl(document),
                url.asString(),
                params.asStringOrNull() ?: "",
                options.asMap()["mimeType"] as? String
            ).toPayload()
        }

    /**
     * Removes the document from the store.
     */
    fun close(document: JavaScriptValue, promise: Resolver) = settle(promise) {
        suspendCoroutine<Unit> { continuation ->
            DocumentStoreCoordinator.closeDocument(documentUrl(document), continuation::resumeWith)
        }
        JavaScriptValue.undefinedValue()
    }

    /**
     * A document is passed either as its id / url string or as a [Document] object.
     */
    private fun documentUrl(value: JavaScriptValue): String =
        if (value.isMap()) {
            // A Document map without an id is rejected instead of being treated as a url.
            @Suppress("UNCHECKED_CAST")
            Document(value.asMap() as Map<String, Any>).id
                ?: throw IllegalArgumentException("Document without id")
        } else {
            value.asString()
        }

    override fun deallocate() {
        // Cancelling the scope stops pending picks and uploads, and their promises reject through
        // the catch in settle.
        super.deallocate()
        scope.cancel()
    }

    companion object {
        private const val TAG = "DocumentsWebViewPlugin"
        private const val PICKED_DIRECTORY = "com.lanritec.mobileclient.sdk.documents/Picked"
    }
}
