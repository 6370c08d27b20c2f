/*
 * DocumentError subtype that prefixes the given text with "Internal error occurred: ".
 */
package com.lanritec.mobileclient.sdk.documents.store

class InternalDocumentError(msg: String) : DocumentError("Internal error occurred: $msg")
