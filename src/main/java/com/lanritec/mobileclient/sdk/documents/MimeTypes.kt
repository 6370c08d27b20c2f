package com.lanritec.mobileclient.sdk.documents

import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection

/**
 * Mime type of the file, derived from its extension; a file of unknown type is sent and launched as
 * application/octet-stream.
 */
fun File.mimeType(): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        ?: URLConnection.guessContentTypeFromName(name)
        ?: "application/octet-stream"
