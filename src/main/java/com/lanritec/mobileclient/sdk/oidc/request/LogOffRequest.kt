/*
 * Builds a POST to the given url that sends the supplied cookie as its Cookie header, with a
 * one-field form body naming the log-off activity.
 */
package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.utils.FormRequestBuilder

import okhttp3.FormBody
import okhttp3.HttpUrl

internal class LogOffRequest(url: HttpUrl, pegaCookie: String) : FormRequestBuilder() {

    init {
        url(url)
        // header() replaces any earlier Cookie value, so the supplied string goes out unchanged as
        // the only Cookie header.
        header("Cookie", pegaCookie)
        post(buildLogOffForm())
    }

    private fun buildLogOffForm(): FormBody {

        val builder = FormBody.Builder()
        builder.add("pyActivity", "Code-Security.LogOff")

        return builder.build()
    }
}
