package com.lanritec.mobileclient.lib.list

/**
 * One row of a remote list source, with its texts formatted for display and the source record as
 * JSON in userInfo; stored as one row of the list cache.
 */
internal data class RemoteListItem(
    val title: String?,
    val description: String?,
    val status: String?,
    val icon: String?,
    val userInfo: String?
)
