/*
 * Turns a log-off URL string into a GET request (the Request.Builder default), throwing
 * URISyntaxException when OkHttp cannot parse it as an http(s) URL.
 */
package com.lanritec.mobile.offline.clientstore.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.net.URISyntaxException

class LogOffRequestBuilder(private val logOffUrl: String) {

    @Throws(URISyntaxException::class)
    fun buildRequest(): Request {
        return logOffUrl.toHttpUrlOrNull()?.let {
            val requestBuilder = Request.Builder().url(it)
            requestBuilder.build()
        } ?: throw URISyntaxException(logOffUrl, "LogOff Service url is not well-formed URL")
    }
}
