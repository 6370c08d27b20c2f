/*
 * Makes a best-effort call to a log-off URL. In init the injected OkHttpClient is replaced by a
 * copy with one-second connect, read and write timeouts and no redirects. logOff does nothing for
 * a null URL, and it logs instead of throwing any Exception, including one for a malformed URL.
 */
package com.lanritec.mobile.offline.clientstore.net

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import javax.inject.Inject

open class LogOffHandler() {
    @Inject
    internal lateinit var okHttpClient: OkHttpClient

    init {
        ClientStoreHolder.component.injectActionResult(this);
        okHttpClient = okHttpClient.newBuilder().connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(1, TimeUnit.SECONDS)
            .writeTimeout(1, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    fun logOff(logOffUrl: String?) {
        if (logOffUrl != null) {
            try {
                val httpRequest = LogOffRequestBuilder(logOffUrl).buildRequest()
                Logger.debug(TAG, "Sending request to LogOff service: $httpRequest")
                // runBlocking holds the calling thread until the suspending await on the call
                // returns or throws.
                runBlocking {
                    okHttpClient.newCall(httpRequest).await()
                }
            } catch (e: Exception) {
                Logger.error(SyncRequester.TAG, "Connection to $logOffUrl not available", e)
            }
        }
    }

    companion object {

        private const val TAG = "LogOffHandler"
    }
}
