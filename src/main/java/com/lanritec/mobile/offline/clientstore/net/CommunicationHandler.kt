/*
 * Sends one synchronization request at a time and turns transport failures into store-level
 * exceptions. sendRequest builds the request with SyncRequestBuilder and holds a SyncRequester in
 * the volatile activeRequester while it executes, clearing it in finally. waitForCompletion,
 * called from another thread, reads that field to cancel the running call. It then waits on the
 * worker thread until no requester is active.
 */
package com.lanritec.mobile.offline.clientstore.net

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.control.SynchController
import com.lanritec.mobile.offline.clientstore.control.SynchronizationConfig
import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException
import com.lanritec.mobile.offline.clientstore.transport.StoreFailureException
import com.lanritec.mobile.offline.clientstore.transport.http.JsonPayload
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.Request
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URISyntaxException

open class CommunicationHandler {
    @Volatile
    private var activeRequester: SyncRequester? = null

    init {
        ClientStoreHolder.component.injectAction(this)
    }

    @Throws(URISyntaxException::class)
    private fun buildRequest(
        syncConfiguration: SynchronizationConfig,
        listener: SyncListener,
        requestData: JsonPayload
    ): Request {
        return SyncRequestBuilder(
            syncConfiguration.synchronizationUrl,
            syncConfiguration.synchronizationUrlParams,
            listener
        ).buildRequest(requestData)
    }

    @Throws(InterruptedStoreException::class)
    private fun checkInterrupted() {
        if (Thread.interrupted()) {
            throw InterruptedStoreException()
        }
    }

    @Throws(
        UnauthorizedException::class,
        InterruptedStoreException::class,
        StoreFailureException::class,
        NetworkException::class,
        URISyntaxException::class
    )
    fun sendRequest(
        requestData: JsonPayload,
        syncConfiguration: SynchronizationConfig,
        listener: SyncListener
    ): ResponseData? {
        var responseData: ResponseData? = null
        try {
            val request = buildRequest(
                syncConfiguration,
                listener,
                requestData
            )
            Logger.debug(
                TAG,
                """
                Sending request to ${request.url}
                with headers: Pega-Installation-Id = " ${request.header("Pega-Installation-Id")},
                Pega-Synchronization-Id = ${request.header("Pega-Synchronization-Id")},
                Pega-Synchronization-Timestamp = ${request.header("Pega-Synchronization-Timestamp")},
            """.trimIndent()
            )
            // Stored before execute so waitForCompletion can cancel it mid-call, and a cancel
            // makes execute throw InterruptedIOException.
            activeRequester = SyncRequester(true)
            responseData = activeRequester?.execute(request)
            // Thread.interrupted also clears the flag, so an interrupt that arrived during the
            // call is reported once as InterruptedStoreException and the response is not returned.
            checkInterrupted()
        } catch (e: InterruptedIOException) {
            throw InterruptedStoreException(e)
        } catch (e: IOException) {
            throw NetworkException(e.message, e)
        } catch (e: UnauthorizedException) {
            Logger.warning(SynchController::class.java.name, "unauthorized access: " + e.message)
            throw e
        } catch (e: HttpResponseException) {
            Logger.warning(
                SynchController::class.java.name,
                "Server problem while data synchronization: " + e.message
            )
            throw StoreFailureException(
                "ClientStore HTTP request failed with: Response with HTTP status: " + e.statusCode,
                e
            )
        } finally {
            activeRequester = null
        }
        return responseData
    }

    /**
     * Called by the request body once the payload JSON has been written, with the payload's
     * isEnabled flag.
     */
    interface SyncListener {
        fun onResult(isAsyncSynchronization: Boolean)
    }

    @Throws(InterruptedException::class)
    fun waitForCompletion(scheduleTaskLocalCopy: Thread) {
        var requester: SyncRequester?
        do {
            requester = activeRequester
            if (requester != null) {
                requester.cancel()
            }
            scheduleTaskLocalCopy.join(500L)
        } while (activeRequester != null)
    }

    companion object {
        private const val TAG = "CommunicationHandler"
    }
}
