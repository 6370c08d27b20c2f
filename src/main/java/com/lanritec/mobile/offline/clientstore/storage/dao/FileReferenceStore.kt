/*
 * Wraps the injected file storage manager with file operations keyed by a file reference id:
 * lookup, existence checks, creation from string content, import of an existing file under a newly
 * generated id, and deletion. The constructor injects dependencies through the shared component,
 * so fileStorageManager is usable as soon as an instance exists. Some methods catch StoreException
 * and only log a warning. createFile logs and then rethrows, and deleteFile, importFile and
 * importTestFile let failures propagate.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.control.MessageListener
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles
import com.lanritec.mobile.offline.clientstore.errors.StoreException
import com.lanritec.mobileclient.sdk.log.Logger
import java.io.File
import java.util.Collections
import javax.inject.Inject

class FileReferenceStore {

    init {
        // This must run before any method call, because reading the lateinit fileStorageManager
        // before it is set throws UninitializedPropertyAccessException.
        ClientStoreHolder.component.injectStorageDao(this)
    }

    val trackedFileIds = Collections.synchronizedList(mutableListOf<String>())

    @Inject
    lateinit var fileStorageManager: ClientStoreFiles

    fun deleteFileWithRequest(
        fileReferenceId: String,
        serviceRequester: MessageListener
    ) {
        // The listener is told before deletion is attempted, so it is notified even when removal
        // fails and only a warning is logged.
        serviceRequester.onMessage(fileReferenceId)
        try {
            fileStorageManager.removeFile(fileReferenceId)
        } catch (ex: StoreException) {
            Logger.warning(
                FileReferenceStore::class.java.simpleName, "Can't delete file with fileURL $fileReferenceId", ex
            )
        }
    }

    /**
     * Only acts on reference ids that begin with "test".
     */
    fun importTestFile(testFileReferenceId: String) {
        if (testFileReferenceId.startsWith("test")) {
            fileStorageManager.copyFromSdcard(testFileReferenceId)
        }
    }

    fun fileExists(fileReferenceId: String): Boolean {
        // A reference that cannot be localized counts as missing instead of throwing.
        return localizeFile(fileReferenceId)?.exists() ?: false
    }

    fun getFileExtension(filename: String?): String? {
        if (filename.isNullOrEmpty()) {
            return null
        }
        // Only the last path segment is searched for a dot, so a dot in a directory name is
        // ignored: "dir.v1/file" yields null and "/a/b.txt" yields "txt".
        val startIndex = filename.lastIndexOf(File.separator)
        val hasPath = startIndex != -1
        var lastPartName = filename
        if (hasPath) {
            lastPartName = filename.substring(startIndex + 1)
        }
        val i = lastPartName.lastIndexOf('.')
        if (i > -1 && i + 1 < filename.length) {
            return lastPartName.substring(i + 1)
        }
        return null
    }

    fun getFileSystemUrl(referenceId: String): String {
        return fileStorageManager.toClientStoreUrl(referenceId)
    }

    fun localizeFile(fileReferenceId: String): File? {
        try {
            val file = fileStorageManager.getFile(fileReferenceId)
            return file
        } catch (ex: StoreException) {
            Logger.warning(
                FileReferenceStore::class.java.simpleName,
                "Can't localize file $fileReferenceId",
                ex
            )
            // Returning null lets callers such as fileExists treat a lookup failure as absence.
            return null
        }
    }

    fun createFile(
        fileReferenceId: String, decodeBase64: Boolean, content: String
    ): File {
        try {
            val file = fileStorageManager.saveDocument(fileReferenceId, decodeBase64, content)
            return file
        } catch (ex: StoreException) {
            Logger.warning(
                FileReferenceStore::class.java.simpleName,
                "Can't create file $fileReferenceId",
                ex
            )
            // Unlike localizeFile, a failure is rethrown after logging, so callers must handle
            // StoreException.
            throw ex
        }
    }

    fun importFile(sourceFile: File): String {
        // The new id is generated from the source path's extension, which is null when the path
        // has no extension.
        val fileReferenceId = fileStorageManager.newFileId(getFileExtension(sourceFile.path))
        fileStorageManager.importFile(sourceFile, fileReferenceId)
        return fileReferenceId
    }

    fun deleteFile(fileReferenceId: String) {
        fileStorageManager.removeFile(fileReferenceId)
    }
}
