/*
 * Pairs an item's type and handle with a length, which toMap puts under the "size" key.
 */
package com.lanritec.mobile.offline.clientstore.storage

internal data class SynchronizationItemStats(
    val type: String,
    val handle: String,
    val length: Long
) {
    fun toMap() =
            mapOf("type" to type, "handle" to handle, "size" to length)
}
