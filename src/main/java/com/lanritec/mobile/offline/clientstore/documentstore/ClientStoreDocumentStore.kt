package com.lanritec.mobile.offline.clientstore.documentstore

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException
import com.lanritec.mobile.offline.clientstore.errors.StoreException
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.storage.DatabaseStore
import com.lanritec.mobile.offline.clientstore.storage.DatabaseException
import com.lanritec.mobile.offline.clientstore.storage.StorageException
import com.lanritec.mobileclient.sdk.documents.store.DocumentException
import com.lanritec.mobileclient.sdk.documents.store.DocumentNotFoundException
import com.lanritec.mobileclient.sdk.documents.store.DocumentStore
import com.lanritec.mobileclient.sdk.documents.store.InternalDocumentError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext

class ClientStoreDocumentStore : DocumentStore(),
    CoroutineScope {

    /**
     * SupervisorJob keeps a failure in one launched call from cancelling the other calls in this
     * scope.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    @Inject
    lateinit var databaseStore: DatabaseStore

    init {
        // Populates databaseStore; any use before this injection throws
        // UninitializedPropertyAccessException.
        ClientStoreHolder.component.injectVersionCheck(this)
    }

    override fun addDocument(file: File, completion: (Result<String>) -> Unit) {
        launch {
            try {
                val reference = databaseStore.helper.importFile(file)
                completion.invoke(Result.success(toDocumentUri(reference)))
            } catch (ex: StoreException) {
                completion.invoke(Result.failure((DocumentException(InternalDocumentError("Failed to add document"), ex))))
            }
        }
    }

    override fun closeDocument(id: String, completion: (Result<Unit>) -> Unit) {
        launch {
            val reference = fromDocumentUri(id)
            if (reference.isNotBlank() && databaseStore.helper.trackedFileIds.contains(reference)) {
                databaseStore.helper.trackedFileIds.remove(reference)
                // Delete virtual files after release
                if (isVirtualReference(reference) && !databaseStore.helper.trackedFileIds.contains(reference)) {
                    try {
                        databaseStore.helper.deleteFile(reference)
                    } catch (ex: StoreException) {
                        // The tracking entry has already been removed at this point, so a failed
                        // delete still ends tracking.
                        completion.invoke(Result.failure((DocumentException(InternalDocumentError("Failed to remove virtual document file"), ex))))
                        return@launch
                    }
                }
                completion.invoke(Result.success(Unit))
            } else {
                completion.invoke(Result.failure((DocumentException(DocumentNotFoundException))))
            }
        }
    }

    override fun openDocument(id: String, completion: (Result<File>) -> Unit) {
        launch {
            var file: File? = null
            val reference = fromDocumentUri(id)
            // A blank reference leaves file null and falls through to the not-found result.
            if (reference.isNotBlank()) {
                try {
                    // Resolve virtual documents on-demand
                    file = if (isVirtualReference(reference)) {
                        resolveFile(reference)
                    } else {
                        databaseStore.helper.localizeFile(reference)
                    }
                } catch (ex: ClientStoreException) {
                    // Storage and store errors report an internal error, while a database error
                    // means the backing record was not found.
                    when (ex) {
                        is StorageException, is StoreException -> completion.invoke(Result.failure((DocumentException(InternalDocumentError("Failed to create virtual document file"), ex))))
                        is DatabaseException -> completion.invoke(Result.failure((DocumentException(DocumentNotFoundException))))
                    }
                    return@launch
                }
            }
            // Only a file that exists on disk is tracked, and that tracking is what later lets
            // closeDocument accept this reference.
            if (file != null && file.exists()) {
                databaseStore.helper.trackedFileIds.add(reference)
                completion.invoke(Result.success(file))
            } else {
                completion.invoke(Result.failure((DocumentException(DocumentNotFoundException))))
            }
        }
    }

    /**
     * Item references are split into a definition id, a record id and a field marker, and their
     * content is read from itemStore. Other virtual references are read as queued action data by
     * id. A field marker of "B" marks the content as compressed when the file is written.
     */
    private fun resolveFile(reference: String): File {
        val file = when {
            reference.startsWith("I___") -> {
                val (definitionId, id, fieldReference) = parseReferenceWithoutExtension(reference)
                val content = databaseStore.itemStore.getContent(definitionId, id)
                val compressed = fieldReference.endsWith("B")
                databaseStore.helper.createFile(reference, compressed, content)
            }
            else -> {
                val (id, fieldReference) = parseReference(reference)
                val content = databaseStore.queueStore.getActionData(id)
                val compressed = fieldReference.endsWith("B")
                databaseStore.helper.createFile(reference, compressed, content)
            }
        }
        return file
    }

    /**
     * The character at index 4, just after the four-character prefix, is the field marker, and the
     * rest without its last extension is the id. For example, "A___Tabc.txt" gives id "abc" and
     * marker "T". References shorter than five characters make substring throw.
     */
    private fun parseReference(reference: String): Array<String> {
        val referenceWithoutPrefix = reference.substring(5)
        return arrayOf(
            if (referenceWithoutPrefix.indexOf('.') != -1) referenceWithoutPrefix.substringBeforeLast('.') else referenceWithoutPrefix,
            reference[4].toString()
        )
    }

    /**
     * For example, "I___Bdef___42.pdf" gives definition id "def", id "42" and marker "B". If "___"
     * is missing after the marker, both ids equal the whole remaining text.
     */
    private fun parseReferenceWithoutExtension(reference: String): Array<String> {
        val referenceWithoutPrefix = reference.substring(5)
        val referenceWithoutExtension = when {
            referenceWithoutPrefix.indexOf('.') != -1 -> referenceWithoutPrefix.substringBeforeLast('.')
            else -> referenceWithoutPrefix
        }
        return arrayOf(
            referenceWithoutExtension.substringBefore("___"),
            referenceWithoutExtension.substringAfter("___"),
            reference[4].toString()
        )
    }

    // References prefixed with I___ or A___ point to virtual documents that are created on demand
    private fun isVirtualReference(reference: String) = reference.startsWith("I___") || reference.startsWith("A___")

    companion object {
        fun toDocumentUri(fileReferenceId: String): String = "clientstore://$fileReferenceId"
        fun fromDocumentUri(id: String): String {
            return id.substringAfter("clientstore://", "")
        }
    }

}
