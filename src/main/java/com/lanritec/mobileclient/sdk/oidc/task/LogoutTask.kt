package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.request.callRevokeJwtBearerToken
import com.lanritec.mobileclient.sdk.oidc.request.callRevokeOidcToken

/**
 * Ends or abandons the local auth session, clears stored auth and token state, then asks the
 * server to revoke each token still held by AuthTokenManager.
 */
internal open class LogoutTask : SessionTask {

    override suspend fun execute() {
        val pegaCore = PegaCoreHolder.pegaCore()
        
        if (pegaCore.isAuthenticated()) {
            pegaCore.authState.endSession()
        } else {
            pegaCore.authState.abandonSession()
        }

        // Local state is cleared before revocation, so a failing revoke call still leaves the
        // client signed out.
        pegaCore.authState.clear()
        pegaCore.tokenCache.clear()
        
        val oidcToken = AuthTokenManager.oidcToken
        val jwtBearerToken = AuthTokenManager.jwtBearerToken
        revokeTokens(oidcToken?.accessToken, 
            oidcToken?.refreshToken, 
            jwtBearerToken?.accessToken)
    }

    /**
     * Each token is revoked only when non-null; access and refresh tokens go through the OIDC
     * revoke call, the bearer token through its own call.
     */
    private suspend fun revokeTokens(accessToken: String?, refreshToken: String?, bearerToken: String?) {
        val httpService = PegaCoreHolder.pegaCore().httpService
        accessToken?.let { token ->
            httpService.callRevokeOidcToken(
                oidcConfig = taskDelegate,
                token = token
            )
        }

        refreshToken?.let { token ->
            httpService.callRevokeOidcToken(
                oidcConfig = taskDelegate,
                token = token
            )
        }

        bearerToken?.let { token ->
            httpService.callRevokeJwtBearerToken(
                oidcConfig = taskDelegate,
                bearerToken = token
            )
        }
    }
}
