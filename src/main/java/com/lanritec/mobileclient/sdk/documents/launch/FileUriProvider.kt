package com.lanritec.mobileclient.sdk.documents.launch

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.lanritec.mobileclient.sdk.documents.store.TemporaryDocumentStore
import java.io.File

/**
 * Provides an URI for given [file]. It copies the file into the document cache directory.
 * @see FileProvider
 */
internal fun getUri(file: File, context: Context): Uri {
    return copyAndGetUri(file, context)
}

/**
 * Copies file to dedicated location in cache and returns an [Uri] for it from [FileProvider].
 */
private fun copyAndGetUri(file: File, context: Context): Uri {
    // The copy goes into the store cache directory under the same file name, so the FileProvider
    // can serve it.
    val accessibleFile =
        File(TemporaryDocumentStore.resolveStoreDirectory(context), file.name)
    // An existing file with that name is replaced by the current content of the source.
    if (accessibleFile.canonicalPath != file.canonicalPath) {
        file.copyTo(accessibleFile, overwrite = true)
    }
    // The authority must match the FileProvider declared as packageName plus ".sdk.fileprovider".
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.sdk.fileprovider",
        accessibleFile
    )
}
