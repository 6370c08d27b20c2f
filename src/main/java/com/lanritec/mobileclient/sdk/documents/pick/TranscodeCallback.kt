/*
 * Turns transcoder listener callbacks into a single Result that goes to the completion lambda.
 * Completion becomes a success, and both failure and cancellation become a PickException failure.
 */
package com.lanritec.mobileclient.sdk.documents.pick

import com.otaliastudios.transcoder.TranscoderListener
import com.lanritec.mobileclient.sdk.log.Logger

internal class TranscodeCallback(private val completion: (Result<Unit>) -> Unit) : TranscoderListener {

    override fun onTranscodeProgress(progress: Double) {}

    /**
     * The original exception is only logged. The PickException that is passed on wraps a generic
     * internal error and does not keep it as the cause.
     */
    override fun onTranscodeFailed(exception: Throwable) {
        Logger.error("DocumentPicker", "Video transcoding failed", exception)
        completion(Result.failure(PickException(InternalPickError("Video transcoding failed"))))
    }

    override fun onTranscodeCanceled() {
        completion(Result.failure(PickException(AttachCancelledException())))
    }

    /**
     * The code is only logged, so any completion code counts as a success.
     */
    override fun onTranscodeCompleted(code: Int) {
        Logger.debug("DocumentPicker", "Transcode completed with code: $code")
        completion(Result.success(Unit))
    }
}
