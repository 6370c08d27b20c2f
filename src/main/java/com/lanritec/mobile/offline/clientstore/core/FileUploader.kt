/*
 * Uploads one file through a SyncRequester built from the current ServiceConfig, refusing to start
 * or finish while uploads are paused or the file is blocked. setContext must be called before
 * upload or cancelUpload. cancelUpload stops the running session only once a pause or block is in
 * effect, and upload then reports that state as its exception.
 */
package com.lanritec.mobile.offline.clientstore.core

import com.lanritec.mobile.offline.clientstore.net.BinaryRequestBuilder
import com.lanritec.mobile.offline.clientstore.net.HttpResponseException
import com.lanritec.mobile.offline.clientstore.net.SyncRequester
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.Request
import java.io.InterruptedIOException

class FileUploader {

    /**
     * Volatile so that a cancelUpload on another thread sees the session that upload last set.
     */
    @Volatile
    private var uploadSession: SyncRequester? = null

    private lateinit var context: ServiceConfig

    private fun buildRequest(fileReferenceId: String, startOffset: Long, resume: Boolean): Request {
        return BinaryRequestBuilder(context)
            .buildRequest(context.url, fileReferenceId, startOffset, resume)
    }

    /**
     * Pause is checked before block, so a paused upload of a blocked file raises
     * ClientStoreRuntimeException.
     */
    private fun checkUploadAllowed(fileReferenceId: String) {
        if (context.isPaused) {
            Logger.warning(
                FileUploader::class.java.name,
                "Uploading paused - file $fileReferenceId won't be uploaded!"
            )
            throw ClientStoreRuntimeException()
        }
        if (context.isBlocked(fileReferenceId)) {
            Logger.warning(
                FileUploader::class.java.name,
                "Uploading stopped - file $fileReferenceId won't be uploaded!"
            )
            throw ClientStoreIllegalStateException()
        }
    }

    fun cancelUpload(fileReferenceId: String) {
        if (context.isPaused || context.isBlocked(fileReferenceId)) {
            uploadSession?.cancel()
        }
    }

    fun setContext(context: ServiceConfig) {
        this.context = context
    }

    fun upload(fileReferenceId: String, startOffset: Long, resume: Boolean) {
        checkUploadAllowed(fileReferenceId)
        Logger.info(
            FileUploader::class.java.name,
            "Uploading file $fileReferenceId, starting from byte $startOffset"
        )
        // Each call creates a new session, and cancelUpload acts on the latest one.
        uploadSession = SyncRequester(false)
        try {
            uploadSession?.execute(buildRequest(fileReferenceId, startOffset, resume))
        } catch (e: HttpResponseException) {
            // Server error responses are wrapped directly and are not checked again against pause
            // or block.
            throw ClientStoreException(e)
        } catch (t: Exception) {
            // Cancelling through cancelUpload surfaces as an InterruptedIOException. The re-check
            // here then raises the pause or block exception instead.
            if (t !is InterruptedIOException) {
                throw ClientStoreException(t)
            }
            checkUploadAllowed(fileReferenceId)
            throw ClientStoreException(t)
        }
        // Checked again after success, so pausing or blocking during the transfer still makes the
        // call throw.
        checkUploadAllowed(fileReferenceId)
    }
}
