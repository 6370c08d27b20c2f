/*
 * Runs one blocking OkHttp call and turns the response into ResponseData or an exception. The
 * constructor injects the shared client and derives one with 300-second timeouts, no retries or
 * redirects, and an optional gzip interceptor. execute keeps the Call in activeCall so that
 * cancel, which may come from another thread, can abort it. handleResponse parses 2xx responses
 * and passes the rest to throwHttpError, and execute's catch blocks then reshape I/O errors.
 */
package com.lanritec.mobile.offline.clientstore.net

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.transport.http.GzipInterceptor
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Simple HTTP requester.
 */
class SyncRequester(useGzip: Boolean) {
    private var activeCall: Call? = null
    /**
     * Set by cancel so execute can report the resulting IOException as InterruptedIOException
     * instead of a plain network error.
     */
    private var canceled = false

    @Inject
    internal lateinit var okHttpClient: OkHttpClient

    /**
     * Parse response data.
     *
     * @param response Response
     * @return Response data
     * @throws HttpResponseException thrown when the response has no body
     */
    @Throws(HttpResponseException::class)
    private fun parseResponse(response: Response): ResponseData {
        // UTF-8 unless the content type names a charset, e.g. "text/plain; charset=ISO-8859-1"
        // gives contentType "text/plain" and charset ISO-8859-1.
        var charset: Charset = Charset.forName("UTF-8")
        val type = response.body?.contentType()
        var contentType: String? = null
        if (type != null) {
            contentType = "${type.type}/${type.subtype}"
            charset = type.charset() ?: charset
        }

        val body = response.body ?: throw HttpResponseException("There is no response body", response)
        val url = response.request.url.toUrl()
        val stream = body.byteStream()
        val contentLength = body.contentLength()

        return ResponseData(
            url,
            stream,
            contentType,
            contentLength,
            charset
        )
    }

    /**
     * Throws an proper exception. The method never returns.
     * @param response Response
     * @return never
     * @throws UnauthorizedException or Exception
     */
    @Throws(HttpResponseException::class, IOException::class)
    private fun throwHttpError(response: Response): Nothing {
        // 401 becomes UnauthorizedException. 503, 404 and 504 become ConnectException, which
        // execute logs and rethrows. 520 becomes an IOException that execute's IOException catch
        // replaces with its own message. Any other code becomes HttpResponseException with the
        // URL, code and message.
        val code = response.code
        when (code) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                throw UnauthorizedException(
                    "HTTP Basic authentication failed.", response
                )
            }
            HttpURLConnection.HTTP_UNAVAILABLE,
            HttpURLConnection.HTTP_NOT_FOUND,
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
            -> {
                throw ConnectException(
                    "Cannot access service. Request resulted with $code HTTP code."
                )
            }
            520 -> {
                throw IOException(response.message)
            }
            else -> {
                throw HttpResponseException(
                    "Error occurred when accessing " + response.request.url.toUrl() + ". Server returned " + code + ": " + response.message,
                    response
                )
            }
        }
    }

    /**
     * Handles response.
     *
     * @param response OkHTTP response
     * @return Response data
     * @throws Exception thrown when the request failed
     */
    @Throws(HttpResponseException::class, IOException::class)
    private fun handleResponse(response: Response): ResponseData? {
        if (response.isSuccessful) {
            return parseResponse(response)
        } else {
            throwHttpError(response)
        }
    }

    /**
     * Executes the request.
     *
     * @param request OkHTTP request
     * @return Response data
     * @throws Exception
     */
    @Throws(HttpResponseException::class, IOException::class)
    fun execute(request: Request): ResponseData? {
        try {
            activeCall = okHttpClient.newCall(request)
            return activeCall?.execute()?.let {
                handleResponse(it)
            }
        } catch (e: ConnectException) {
            Logger.error(TAG, "Connection to ${request.url} not available", e)
            throw e
        } catch (e: IOException) {
            // Any other I/O failure, including a timeout, is rethrown with a new message naming
            // the URL. It becomes InterruptedIOException only when cancel was called.
            if (canceled) {
                throw InterruptedIOException("Error occurred when accessing ${request.url}")
            }
            throw IOException("Error occurred when accessing ${request.url}")
        }
    }

    /**
     * The flag is set before the call is cancelled so execute's catch sees it, and if no call
     * exists yet only the flag is set.
     */
    fun cancel() {
        canceled = true
        activeCall?.cancel()
    }

    companion object {

        internal const val TAG = "Requester"

        private const val SYNCHRONIZATION_REQUEST_TIMEOUT = 300L
    }

    init {
        ClientStoreHolder.component.injectFetchTask(this)
        // Injection must run first because newBuilder reads the lateinit client, which is then
        // replaced by the derived one.
        okHttpClient = okHttpClient.newBuilder().connectTimeout(SYNCHRONIZATION_REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(SYNCHRONIZATION_REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(SYNCHRONIZATION_REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .apply {
                if (useGzip) {
                    addInterceptor(GzipInterceptor())
                }
            }
            .build()
    }
}
