/*
 * Carries one synchronization item's type, handle, optional content and settable file references.
 */
package com.lanritec.mobile.offline.clientstore.storage

data class SynchronizationItem constructor(
    val type: String,
    val handle: String,
    val content: String?,
    var fileURL: String? = null,
    var fileReferenceId: String? = null
)
