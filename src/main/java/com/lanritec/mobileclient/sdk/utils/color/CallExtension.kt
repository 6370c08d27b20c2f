/*
 * Turns an OkHttp Call into a suspending call that resumes with the response or the failure.
 * Cancelling the coroutine also cancels the request.
 */
package com.lanritec.mobileclient.sdk.utils.color

import com.lanritec.mobileclient.sdk.log.Logger
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response? {
    return try {
        awaitResponse()
    } catch (e: Throwable) {
        null
    }
}

suspend fun Call.awaitResponse(): Response {
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            cancel()
        }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                // After the coroutine is cancelled, the continuation is no longer resumed. The
                // failure is only logged.
                if (continuation.isCancelled) {
                    Logger.debug(TAG, "Request cancelled")
                } else {
                    Logger.error(TAG, "Request failed due to: ${e.localizedMessage}")
                    continuation.resumeWithException(e)
                }
            }
        })
    }
}

private const val TAG: String = "Call"
