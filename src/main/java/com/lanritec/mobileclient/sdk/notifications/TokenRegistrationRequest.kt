/*
 * Builds the POST form request that registers a push token under the server's
 * mobile/v1/push/tokens path.
 */
package com.lanritec.mobileclient.sdk.notifications

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.utils.FormRequestBuilder
import okhttp3.FormBody
import okhttp3.HttpUrl
import splitties.init.appCtx

internal class TokenRegistrationRequest(url: HttpUrl, private val token: String) :
    FormRequestBuilder() {
    init {
        this.url(url.newBuilder().addPathSegments("mobile/v1/push/tokens").build())
        // max-age=0 asks caches not to serve a stored response.
        header("Cache-Control", "max-age=0")
        post(buildParams())
    }

    private fun buildParams(): FormBody {
        // The token is added with addEncoded, so it is sent exactly as given, without
        // form-encoding any reserved characters in it.
        return FormBody.Builder()
            .add("appID", appCtx.packageName)
            .add("deviceID", PegaCoreHolder.pegaCore.preferences.getOrCreateUuid())
            .add("platform", "android")
            .addEncoded("pushToken", token)
            .build()
    }
}
