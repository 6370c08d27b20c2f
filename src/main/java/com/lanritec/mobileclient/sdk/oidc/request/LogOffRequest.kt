package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.utils.FormRequestBuilder

import g.t
import g.w

internal class LogOffRequest(url: w, pegaCookie: String) : FormRequestBuilder() {

    init {
        n(url)
        // The caller supplies the whole Cookie header value; nothing here formats or checks it.
        f("Cookie", pegaCookie)
        j(buildLogOffForm())
    }

    private fun buildLogOffForm(): t {

        val builder = t.a()
        builder.a("pyActivity", "Code-Security.LogOff")

        return builder.c()
    }
}
