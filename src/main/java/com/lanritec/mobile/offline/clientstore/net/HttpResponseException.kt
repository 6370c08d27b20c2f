package com.lanritec.mobile.offline.clientstore.net

import okhttp3.Response

/**
 * A simple exception with HTTP response attached.
 */
open class HttpResponseException(
    message: String,
    private val response: Response
) : Exception(message) {

    /**
     * Returns a header of the response.
     *
     * @param name Header name.
     * @return Header value.
     */
    fun getHeader(name: String): String? {
        return response.header(name)
    }

    /**
     * Returns a HTTP status code of the response.
     *
     * @return HTTP status code.
     */
    val statusCode: Int
        get() = response.code
}
