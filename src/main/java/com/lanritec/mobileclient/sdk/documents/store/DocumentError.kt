/*
 * Sealed base for document failures; each subtype fixes a message that getMessage() returns.
 */
package com.lanritec.mobileclient.sdk.documents.store

sealed class DocumentError(private val message: String) {
    fun getMessage() = message
}
