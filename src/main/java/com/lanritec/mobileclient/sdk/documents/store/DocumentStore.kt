package com.lanritec.mobileclient.sdk.documents.store

import java.io.File
import java.util.UUID

/**
 * Describes an interface of a Document store.
 *
 * By default there's always a [TemporaryDocumentStore] registered that stores non-persistent documents
 * on the disk.
 *
 * Host apps can register their own [DocumentStore]s, e.g. to make documents available
 * between the application restarts.
 */
abstract class DocumentStore {

    /**
     * Add a document to the store so that it can be referred to by a document URI.
     *
     * @param file The file to be added.
     * It can be created inside this function's body, but the store should not consume the file.
     * The caller is responsible for deleting the file once it is no longer needed.
     * @param completion A function to be called with a result containing either added document id
     * or an exception.
     */
    abstract fun addDocument(file: File, completion: (Result<String>) -> Unit)

    /**
     * Close the document with the given [id] immediately, getting rid of any data associated with it
     *
     * @param id The id returned upon adding the file to the store.
     * @param completion A function to be called with a result containing either void or an exception.
     */
    abstract fun closeDocument(id: String, completion: (Result<Unit>) -> Unit)

    /**
     * Create a URI pointing to the file.
     *
     * @param file The document.
     * @return URI of a document.
     */
    open fun createDocumentUri(file: File): String = "pega-doc://${UUID.randomUUID()}"

    /**
     * Return a file for a document identifier. The file should point to an existing item on the disk.
     *
     * @param id The id returned upon adding the file to the store.
     * @param completion A function to be called with a result containing either document file
     * or an exception.
     */
    abstract fun openDocument(id: String, completion: (Result<File>) -> Unit)
}
