package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter
import com.lanritec.mobileclient.sdk.utils.FormRequestBuilder

import okhttp3.FormBody
import okhttp3.HttpUrl

/**
 * This FormRequestBuilder will build a channel id request with **Authorization** header with the supplied access token,
 * and a form parameter with the URL-encoded channel id.
 *
 * @param accessToken adds Header **Authorization: Bearer {accessToken}**.
 * @param channelId the channel id to pass.
 */
internal class ChannelRequest(url: HttpUrl, accessToken : String, channelId: String) : FormRequestBuilder() {

    init {
        url(url)
        // The token goes in verbatim; an empty token still yields the header "Bearer ".
        header("Authorization", "Bearer $accessToken")
        post(buildChannelParams(channelId).build())
    }

    private fun buildChannelParams(channelId: String): FormBody.Builder {

        val builder = FormBody.Builder()
        // The id is added as is; the form builder percent-encodes it once when the body is written.
        builder.add(OAuth2Parameter.CHANNEL_ID.paramName, channelId)

        return builder
    }
}
