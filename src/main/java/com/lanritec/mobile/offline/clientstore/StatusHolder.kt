/*
 * Wraps one SyncSnapshot in a Marker and exposes it read-only through status.
 */
package com.lanritec.mobile.offline.clientstore

import com.lanritec.mobileclient.sdk.utils.Marker

class StatusHolder(status: SyncSnapshot) : Marker {

    private val _status: SyncSnapshot = status

    val status: SyncSnapshot get() = _status
}
