/*
 * Turns a stored queued action into a one-entry map keyed by its id, e.g. id 5 non-verbose gives
 * {"5": metadata}; verbose nests metadata, data and forwarded, true only when stored as 1.
 */
package com.lanritec.mobile.offline.clientstore.model

internal data class QueuedAction(private val id: Long, private val metadata: String?, private val data: String?, private val forwarded: Int?) {

    fun toMap(verbose: Boolean): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
        if (verbose) {
            put(id.toString(), mutableMapOf<String, Any?>().apply {
                put("metadata", metadata)
                put("data", data)
                put("forwarded", forwarded == 1)
            })
        } else {
            put(id.toString(), metadata)
        }
    }
}
