/*
 * Logout runs in a fixed order: browser session and cookies are cleared first, then the held
 * tokens are read and removed from AuthTokenManager, and only then revoked over HTTP. Because the
 * stored tokens are nulled before any network call, they stay cleared even if revocation fails.
 */
package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.request.callRevokeJwtBearerToken
import com.lanritec.mobileclient.sdk.oidc.request.callRevokeOidcToken

/**
 * Ends or abandons the local auth session, clears stored auth and token state, then asks the
 * server to revoke each token it held.
 */
internal open class LogoutTask : SessionTask {

    override suspend fun refreshSession() {
        val pegaCore = PegaCoreHolder.pegaCore
        
        // An authenticated session gets a server log-off request whose response is closed;
        // otherwise only local browser state is cleared.
        if (pegaCore.getOidcSession().isAuthenticated) {
            pegaCore.webViewManager.browserSession.sendLogOffRequest()?.close()
        } else {
            pegaCore.webViewManager.browserSession.clearSession()
        }

        pegaCore.webViewManager.browserSession.clearSession()
        pegaCore.cookieJar.clear()
        
        // Tokens are captured before nulling so they can still be revoked afterwards.
        val oidcToken = AuthTokenManager.INSTANCE.oidcToken
        val jwtBearerToken = AuthTokenManager.INSTANCE.jwtBearerToken
        AuthTokenManager.INSTANCE.oidcToken = null
        AuthTokenManager.INSTANCE.jwtBearerToken = null
        revokeTokens(oidcToken?.accessToken, 
            oidcToken?.refreshToken, 
            jwtBearerToken?.accessToken)
    }

    /**
     * Requests run one after another, a null token is skipped, and an exception from one call
     * stops the later ones.
     */
    private suspend fun revokeTokens(accessToken: String?, refreshToken: String?, bearerToken: String?) {
        val httpService = PegaCoreHolder.pegaCore.getOkHttpClient()
        accessToken?.let { token ->
            callRevokeOidcToken(
                httpService,
                configuration = oidcConfig,
                token = token
            )
        }

        refreshToken?.let { token ->
            callRevokeOidcToken(
                httpService,
                configuration = oidcConfig,
                token = token
            )
        }

        bearerToken?.let { token ->
            callRevokeJwtBearerToken(
                httpService,
                configuration = oidcConfig,
                token = token
            )
        }
    }
}
