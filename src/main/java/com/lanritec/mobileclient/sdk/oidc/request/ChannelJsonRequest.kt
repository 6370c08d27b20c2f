package com.lanritec.mobileclient.sdk.oidc.request

import g.c0
import g.w

/**
 * This builder will build a GET json request with the channel id header and,
 * when an access token is supplied, an **Authorization** header with it.
 *
 * @param accessToken optional access token.
 * @param channelId the channel id to pass.
 */
internal class ChannelJsonRequest(url: w, accessToken : String?, channelId: String) : c0.a() {

    /**
     * Headers are set before the url, and e() marks the request as a GET, so it has no body.
     */
    init {
        f("Content-Type","application/json")
        f("Pega-Channel-Id",channelId)
        // A null token sends no Authorization header, while an empty one sends "Bearer ".
        if (accessToken !=null) f("Authorization", "Bearer $accessToken")
        n(url)
        e()
    }
}
