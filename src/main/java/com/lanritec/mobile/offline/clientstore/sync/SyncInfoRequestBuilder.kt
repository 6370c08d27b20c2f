/*
 * Builds a GET request for the synchronization-info service path, appended to the server URL, and
 * declares a JSON content type.
 */
package com.lanritec.mobile.offline.clientstore.sync

import okhttp3.HttpUrl
import okhttp3.Request

class SyncInfoRequestBuilder constructor(serverURL: HttpUrl) : Request.Builder() {
    init {
        header("Content-Type", "application/json")
        url(serverURL.newBuilder().addPathSegments("offlinehttp/DataSync/pzSynchronizationInfoService").build())
        get()
    }

    companion object
}
