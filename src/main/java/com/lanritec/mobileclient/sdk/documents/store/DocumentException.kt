/*
 * Wraps a DocumentError in an Exception, taking its message and an optional cause.
 */
package com.lanritec.mobileclient.sdk.documents.store

class DocumentException(
    val error: DocumentError,
    cause: Throwable? = null
) : Exception(error.getMessage(), cause)
