package com.lanritec.mobileclient.sdk.oidc.request

import okhttp3.Request
import okhttp3.HttpUrl

/**
 * This builder will build a GET json request with the channel id header and,
 * when an access token is supplied, an **Authorization** header with it.
 *
 * @param accessToken optional access token.
 * @param channelId the channel id to pass.
 */
internal class ChannelJsonRequest(url: HttpUrl, accessToken : String?, channelId: String) : Request.Builder() {

    /**
     * Headers are set before the url, and get() marks the request as a GET, so it has no body.
     */
    init {
        header("Content-Type","application/json")
        header("Pega-Channel-Id",channelId)
        // A null token sends no Authorization header, while an empty one sends "Bearer ".
        if (accessToken !=null) header("Authorization", "Bearer $accessToken")
        url(url)
        get()
    }
}
