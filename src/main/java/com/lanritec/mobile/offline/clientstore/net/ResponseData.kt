/*
 * Carries a successful response from SyncRequester to the caller: the URL of the answered request,
 * the open body stream, its media type without parameters, the length (-1 when unknown) and the
 * charset, which defaults to UTF-8.
 */
package com.lanritec.mobile.offline.clientstore.net

import java.io.InputStream
import java.net.URL
import java.nio.charset.Charset

open class ResponseData {
    val url: URL
    val stream: InputStream?
    val contentType: String?
    val contentLength: Long?
    val charset: Charset

    constructor(
        returnedUrl: URL,
        stream: InputStream?,
        contentType: String?,
        contentLength: Long?,
        charset: Charset
    ) {
        this.url = returnedUrl
        this.stream = stream
        this.contentType = contentType
        this.contentLength = contentLength
        this.charset = charset
    }
}
