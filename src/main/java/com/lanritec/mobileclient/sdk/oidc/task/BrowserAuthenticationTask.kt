/*
 * Runs an interactive browser login and stores its results. authenticate builds an authorization
 * URL from the OidcConfig with a random state and the SHA-256 hash of a random nonce, opens it
 * through ExportedActivity, and suspends until resume delivers the redirect's
 * AuthorizationResponse. obtainTokens then checks the state, exchanges the code for tokens,
 * fetches user info alongside an optional JWT bearer token, and saves all three in
 * AuthTokenManager, after approval by authCallback if one is given. The continuation field is the
 * only link between authenticate and resume, so resume works only while authenticate is suspended.
 */
package com.lanritec.mobileclient.sdk.oidc.task

import android.net.Uri
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.exported.ExportedActivity
import com.lanritec.mobileclient.sdk.oidc.OidcException
import com.lanritec.mobileclient.sdk.oidc.hasClientId
import com.lanritec.mobileclient.sdk.oidc.UserInfo
import com.lanritec.mobileclient.sdk.oidc.request.AuthorizationUrl
import com.lanritec.mobileclient.sdk.oidc.request.callForAccessToken
import com.lanritec.mobileclient.sdk.oidc.request.callForJwtBearerToken
import com.lanritec.mobileclient.sdk.oidc.request.callForUserInfo
import com.lanritec.mobileclient.sdk.oidc.response.AuthorizationResponse
import com.lanritec.mobileclient.sdk.oidc.response.TokenResponse
import com.lanritec.mobileclient.sdk.oidc.response.UserInfoResponse
import com.lanritec.mobileclient.sdk.utils.base64HashWithAlgorithm
import com.lanritec.mobileclient.sdk.utils.RandomStrings
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import splitties.init.appCtx

/**
 * AuthenticationTask that launches a browser activity and waits until the process is finished
 *
 * @param authCallback Optional authentication callback that is invoked when the authentication process is finished
 *                     and allows cancelling the process programatically
 */
class BrowserAuthenticationTask constructor(
    private val authCallback: ((UserInfo, (Boolean) -> Unit) -> Unit)? = null
) : AuthenticationTask() {

    /**
     * Set only while authenticate waits for the browser result and cleared in its finally block,
     * so a later resume throws instead of resuming a finished coroutine.
     */
    private var continuation: Continuation<AuthorizationResponse>? = null
    /**
     * Fixed per task instance and compared with the state returned in the redirect by checkState.
     */
    private val state = RandomStrings.randomString(32)
    /**
     * Only the hash of this value goes into the URL; the raw value is sent later in the token
     * exchange.
     */
    private val nonce = RandomStrings.randomString(64)

    @Throws(OidcException.AuthorizationException::class, NoSuchAlgorithmException::class)
    private fun buildAuthorizationUrl(state: String, nonce: String): Uri {
        // A missing endpoint fails before any activity is launched.
        val authEndpoint = oidcConfig.authorizeUrl ?: throw OidcException.AuthorizationException("Missing authorization endpoint")
        val clientId = oidcConfig.clientId
        val scope = oidcConfig.scope
        val clientSecret = oidcConfig.clientSecret
        val redirectUri = oidcConfig.redirectUri
        // The challenge is derived from the nonce, so the same task instance must perform the
        // later token call.
        val codeChallenge = nonce.base64HashWithAlgorithm("SHA-256")
        return AuthorizationUrl(authEndpoint, clientId, scope, state, clientSecret, redirectUri, codeChallenge).uri
    }

    /**
     * Saves the tokens and the user info into AuthTokenManager.
     *
     * @param oidcToken the authorization token
     */
    private fun saveResults(oidcToken: TokenResponse, jwtBearerToken: TokenResponse?, userInfo: UserInfoResponse) {
        AuthTokenManager.INSTANCE.oidcToken = oidcToken
        AuthTokenManager.INSTANCE.jwtBearerToken = jwtBearerToken
        AuthTokenManager.INSTANCE.userInfo = userInfo
    }

    /**
     * Verifies that the requested and received auth state properties match.
     *
     * @param receivedState the received state property in the redirect
     */
    private fun checkState(receivedState: String) {
        // Runs before any network call, so a mismatched redirect sends no request and saves
        // nothing.
        if (receivedState != state) {
            throw OidcException.AuthorizationException("The state parameter $receivedState does not match $state from request.")
        }
    }

    @Throws(OidcException.AuthorizationException::class, NoSuchAlgorithmException::class)
    override suspend fun authenticate() {
        try {
            val url = buildAuthorizationUrl(state, nonce)
            // Cancellable, so cancelling the caller ends the wait even if the browser never
            // returns.
            val authorizationResponse = suspendCancellableCoroutine<AuthorizationResponse> { continuation ->
                this@BrowserAuthenticationTask.continuation = continuation
                ExportedActivity.LAUNCHER.launch(appCtx, url)
            }
            // Any exception from the token calls or the callback propagates out of authenticate.
            obtainTokens(authorizationResponse)
        } finally {
            continuation = null
        }
    }

    /**
     * Resumes the suspended task with the result of the browser authorization.
     * @param value result of the authorization request
     */
    @Suppress("UNCHECKED_CAST")
    override fun resume(value: Result<Any?>) {
        // Fails when no authentication is waiting, such as a second resume after the first has
        // ended the wait.
        val continuation = continuation ?: throw OidcException.ConfigurationException("Cannot resume task, continuation is null")
        // A failure Result resumes authenticate by throwing its exception.
        continuation.resumeWith(value as Result<AuthorizationResponse>)
    }

    /**
     * Exchanges the authorization response for an access token.
     *
     * @param authorizationResponse the authorization response
     */
    suspend fun obtainTokens(authorizationResponse: AuthorizationResponse) {
        // The scope waits for the async user-info call, and a failure in either call cancels the
        // other and propagates.
        coroutineScope {
            checkState(authorizationResponse.state)
            val client = PegaCoreHolder.pegaCore.getOkHttpClient()
            val token = callForAccessToken(client, oidcConfig, authorizationResponse.code, nonce)
            // The user-info request runs concurrently with the optional JWT bearer request below.
            val deferredUserInfo = async {
                callForUserInfo(client, oidcConfig, operatorId = PegaCoreHolder.pegaCore.channelId, accessToken = token.accessToken)
            }
            // The JWT bearer token is requested only when that configuration has a client id;
            // otherwise null is saved.
            val jwtBearerToken = if (oidcConfig.jwtBearer.hasClientId()) {
                callForJwtBearerToken(client, oidcConfig, token.idToken)
            } else {
                null
            }
            val userInfo = deferredUserInfo.await()
            // Without a callback the results are saved at once.
            if (authCallback != null) {
                // Let the callback decide whether the results are saved or the authentication is cancelled
                suspendCoroutine<Unit> { callbackContinuation ->
                    authCallback.invoke(userInfo.userInfo) { proceed ->
                        if (proceed) {
                            saveResults(token, jwtBearerToken, userInfo)
                            // The callback must call its argument exactly once; a second call
                            // resumes an already resumed continuation and throws.
                            callbackContinuation.resume(Unit)
                        } else {
                            // Rejection leaves AuthTokenManager untouched and makes authenticate
                            // throw this CancellationException.
                            callbackContinuation.resumeWithException(CancellationException("Operation cancelled by delegate"))
                        }
                    }
                }
            } else {
                saveResults(token, jwtBearerToken, userInfo)
            }
        }
    }
}
