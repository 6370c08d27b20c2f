/*
 * Maps a file extension to a MIME type: js, woff, woff2 and the empty extension are fixed, and
 * other extensions go to Android's MimeTypeMap, falling back to application/octet-stream.
 */
package com.lanritec.mobile.offline.clientstore

import android.webkit.MimeTypeMap

object MimeTypeResolver {

    fun getMimeType(extension: String): String = when (extension) {
        "js" -> "application/javascript"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        "" -> "application/octet-stream"
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }
}
