/*
 * Adds a mimeType property that resolves a file's type from its extension.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.MimeTypeResolver
import java.io.File

val File.mimeType: String
    get() {
        return MimeTypeResolver.getMimeType(extension)
    }
