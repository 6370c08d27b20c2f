/*
 * Builds a SynchronizationItemKey from a string map's "type" and "handle" entries, ignoring other
 * keys and throwing IllegalArgumentException when either entry is absent.
 */
package com.lanritec.mobile.offline.clientstore.storage

internal fun Map<String, String>.toSynchronizationItemKey(): SynchronizationItemKey {
    val type = this["type"] ?: throw IllegalArgumentException("Can't create SynchronizationItemKey. Missing 'type' key")
    val handle = this["handle"] ?: throw IllegalArgumentException("Can't create SynchronizationItemKey. Missing 'handle' key")
    return SynchronizationItemKey(type, handle)
}
