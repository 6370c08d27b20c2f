/*
 * Sets User-Agent on every request to the core's full user agent string. header() replaces any
 * value the caller had already set.
 */
package com.lanritec.mobileclient.sdk.oidc.interceptor

import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import okhttp3.Interceptor
import okhttp3.Response

/** Intercepts every call and adds User Agent to headers. */
internal class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder().header("User-Agent", pegaCore.fullUserAgent).build()
        return chain.proceed(newRequest)
    }
}
