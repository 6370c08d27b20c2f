/*
 * Hooks into OkHttp's authenticator step. When a response asks for credentials, it refreshes the
 * session tokens synchronously and resends the request with the new Authorization header. Walking
 * the priorResponse chain decides whether a retry already happened and which request to resend.
 * Returning null makes OkHttp give up and return the failed response.
 */
package com.lanritec.mobileclient.sdk.oidc.interceptor

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Refreshes the tokens when a server asks for authentication. */
internal class RefreshAuthenticator(
    private val authenticationSession: AuthenticationSession
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val (url, responseCode) = response.request.url to response.code
        Logger.debug("RefreshAuthenticator", "Token refreshing initiated by received response with code=$responseCode from $url")
        // Any earlier non-2xx response stops here, including a 3xx redirect. For example, a 401 on
        // the retry after a refresh has the first 401 as its prior, so no second refresh happens.
        if (hasPriorFailure(response)) {
            Logger.debug("RefreshAuthenticator", "Request has already failed. Skipping another refresh.")
            return null
        }
        // A refresh error or a null header gives null, which ends the retries.
        val newToken = runCatching { refreshTokenBlocking(); authenticationSession.getAuthorizationHeader() }.getOrNull()
            ?: return null

        // The oldest request in the chain is resent. With no prior responses, this is the
        // response's own request.
        return lastPriorRequest(response).newBuilder()
            .header("Authorization", newToken)
            .build()
    }

    private fun hasPriorFailure(response: Response) = priorResponses(response).any { !it.isSuccessful }

    private fun priorResponses(response: Response): Sequence<Response> =
        PriorResponseIterator(response).asSequence() // order from latest to first response

    private fun lastPriorRequest(response: Response) =
        priorResponses(response).lastOrNull()?.request ?: response.request

    private fun refreshTokenBlocking(): Unit =
        runBlocking {
            // Blocks the OkHttp thread until the refresh callback fires. A non-null error is
            // rethrown, and runCatching above catches it.
            suspendCoroutine<Unit> { continuation ->
                authenticationSession.refresh { error ->
                    error
                        ?.let { continuation.resumeWithException(it) }
                        ?: continuation.resume(Unit)
                }
            }
        }

    /**
     * Follows priorResponse links from newest to oldest, starting after the given response.
     */
    private class PriorResponseIterator(response: Response) : Iterator<Response> {
        private var current: Response = response

        override fun next(): Response {
            val prior = requireNotNull(current.priorResponse)
            current = prior
            return prior
        }

        override fun hasNext() = current.priorResponse != null
    }

    companion object
}
