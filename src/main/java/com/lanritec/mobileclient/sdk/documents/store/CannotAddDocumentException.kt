/*
 * Single shared DocumentError instance with the fixed message "Cannot add document".
 */
package com.lanritec.mobileclient.sdk.documents.store

object CannotAddDocumentException : DocumentError("Cannot add document")
