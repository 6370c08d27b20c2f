/*
 * Derives the upload, synchronization and logoff service URLs by appending fixed path segments to
 * the server URL; each is null when no server URL is given.
 */
package com.lanritec.mobile.offline.clientstore

import okhttp3.HttpUrl

class ClientStoreConfiguration(
    serverUrl: HttpUrl?,
    val urlParams: MutableMap<String, String>,
    private val channelId: String
) {
    val uploadUrl: String? = serverUrl?.newBuilder()?.addPathSegments("offlinehttp/DataSync/pzBinaryUploadService")?.build()?.toString()
    val synchronizationUrl: String? = serverUrl?.newBuilder()?.addPathSegments("offlinehttp/DataSync/pzSynchronizationService")?.build()?.toString()
    val logoffUrl: String? = serverUrl?.newBuilder()?.addPathSegments("offlinehttp/DataSync/pzLogoffService")?.build()?.toString()
}
