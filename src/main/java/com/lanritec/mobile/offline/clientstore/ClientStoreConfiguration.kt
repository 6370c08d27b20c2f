package com.lanritec.mobile.offline.clientstore

import g.w

class ClientStoreConfiguration(
    serverUrl: w?,
    val urlParams: MutableMap<String, String>,
    private val channelId: String
) {
    /**
     * Each URL is null when serverUrl is null or any step in the chain returns null.
     */
    val uploadUrl: String? = serverUrl?.j()?.e("offlinehttp/DataSync/pzBinaryUploadService")?.h()?.toString()
    val synchronizationUrl: String? = serverUrl?.j()?.e("offlinehttp/DataSync/pzSynchronizationService")?.h()?.toString()
    val logoffUrl: String? = serverUrl?.j()?.e("offlinehttp/DataSync/pzLogoffService")?.h()?.toString()
}
