package com.lanritec.mobileclient.sdk.documents.store

import java.io.File
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Main class responsible for handling documents.
 *
 * By default there's always a TemporaryDocumentStore registered that stores non-persistent documents
 * on the disk.
 *
 * @see DocumentStore
 * @see TemporaryDocumentStore
 */
object DocumentStoreCoordinator: CoroutineScope {

    // Single job shared by all coroutines launched from this scope
    private val job = SupervisorJob()

    /**
     * A SupervisorJob keeps one failed launch from cancelling the scope, so later calls on this
     * object still run.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    /**
     * Order matters: stores are asked first to last, and the first one that answers ends the
     * search.
     */
    private val stores = LinkedList<DocumentStore>()

    init {
        // Registered first, so every store added later goes ahead of it and the temporary store
        // stays the fallback.
        registerStore(TemporaryDocumentStore())
    }

    /**
     * Register a document store.
     */
    fun registerStore(store: DocumentStore) {
        // Adding at the front means the most recently registered store is asked first.
        stores.addFirst(store)
    }

    /**
     * Adds a document using registered stores.
     *
     * @param file The file to be added.
     * It can be created inside this function's body, but the store should not consume the file.
     * The caller is responsible for deleting the file once it is no longer needed.
     * @param completion A function to be called with a result containing either a document id
     * or an exception.
     */
    fun addDocument(file: File, completion: (Result<String>) -> Unit) {
        launch {
            // Iterates over a copy, so registering a store during the loop does not change this
            // request.
            for (store in documentStores) {
                try {
                    // The store's callback resumes this coroutine, and a failure is rethrown here
                    // as the exception.
                    val result = suspendCoroutine<String> {
                        store.addDocument(file) { result ->
                            it.resumeWith(result)
                        }
                    }
                    completion(Result.success(result))
                    return@launch
                } catch (e: DocumentException) {
                    // Only CannotAddDocumentException passes the request on to the next store; any
                    // other document error is reported at once.
                    if (e.error !is CannotAddDocumentException) {
                        completion(Result.failure(e))
                        return@launch
                    }
                }
            }
            // Reached when the list is empty or every store declined the file.
            completion(Result.failure(DocumentException(InternalDocumentError("Request not handled by any of the stores"))))
        }
    }

    /**
     * Closes document with given id using registered stores.
     *
     * @param id Id of the document to be closed
     * @param completion A function to be called with a result containing either void or an exception.
     */
    fun closeDocument(id: String, completion: (Result<Unit>)->Unit) {
        launch {
            for (store in documentStores) {
                try {
                    suspendCoroutine<Unit> {
                        store.closeDocument(id) { result ->
                            it.resumeWith(result)
                        }
                    }
                    completion(Result.success(Unit))
                    return@launch
                } catch (e: DocumentException) {
                    // A store that does not know the id passes the request on; any other error
                    // ends the search.
                    if (e.error !is DocumentNotFoundException) {
                        completion(Result.failure(e))
                        return@launch
                    }
                }
            }
            // No store knew the id, including the case of no stores at all.
            completion(Result.failure(DocumentException(DocumentNotFoundException)))
        }
    }

    /**
     * A list containing all registered document stores.
     */
    val documentStores get() = stores.toList()

    /**
     * Opens document with a given id using registered stores.
     *
     * @param id Id of a document to be opened.
     * @param completion A function to be called with a result containing either a document file
     * or an exception.
     */
    fun openDocument(id: String, completion: ((Result<File>)->Unit)) {
        // Same first-match search as closing: DocumentNotFoundException moves on, other errors
        // stop.
        launch {
            for (store in documentStores) {
                try {
                    val file = suspendCoroutine<File> {
                        store.openDocument(id) { result ->
                            it.resumeWith(result)
                        }
                    }
                    completion(Result.success(file))
                    return@launch
                } catch (e: DocumentException) {
                    if (e.error !is DocumentNotFoundException) {
                        completion(Result.failure(e))
                        return@launch
                    }
                }
            }
            completion(Result.failure(DocumentException(DocumentNotFoundException)))
        }
    }
}
