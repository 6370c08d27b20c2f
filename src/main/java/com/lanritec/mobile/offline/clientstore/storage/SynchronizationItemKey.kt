/*
 * Identifies a synchronization item; two keys are equal only when both type and handle match.
 */
package com.lanritec.mobile.offline.clientstore.storage

data class SynchronizationItemKey(val type: String, val handle: String)
