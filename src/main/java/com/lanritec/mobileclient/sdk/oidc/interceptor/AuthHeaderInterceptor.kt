/*
 * Attaches the session's Authorization header to outgoing requests aimed at the core's server host
 * and leaves other requests unchanged.
 */
package com.lanritec.mobileclient.sdk.oidc.interceptor

import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestedUrl = request.url
        val pegaServerUrl = pegaCore.getServerUrl()
        val authorizationHeader = pegaCore.getOidcSession().getAuthorizationHeader()

        // Only the hosts are compared, so any port or path on that host gets the header. A null
        // server URL or a missing session header skips this step.
        if (pegaServerUrl?.host == requestedUrl.host && authorizationHeader != null) {
            val requestHasAuthHeader = !(request.header("Authorization").isNullOrBlank())

            // A non-blank Authorization header set by the caller is kept, not overwritten.
            if (!requestHasAuthHeader) {
                val newRequest = request.newBuilder()
                    .header("Authorization", authorizationHeader)
                    .build()
                return chain.proceed(newRequest)
            }
        }

        return chain.proceed(request)
    }
}
