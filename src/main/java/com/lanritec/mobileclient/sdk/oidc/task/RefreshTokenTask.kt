package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.OidcException
import com.lanritec.mobileclient.sdk.oidc.hasClientId
import com.lanritec.mobileclient.sdk.oidc.request.callForJwtBearerToken
import com.lanritec.mobileclient.sdk.oidc.request.callForRefreshToken

/**
 * Represents background task of refreshing of [AuthTokenManager.oidcToken] and related [AuthTokenManager.jwtBearerToken].
 * It is responsible for refreshing tokens without invoking any UI elements.
 *
 * If a refresh is already in progress, the task waits for it to finish and checks whether an Oidc token is held.
 * A refresh requested while authentication is in progress is only logged.
 */
internal open class RefreshTokenTask : SessionTask {

    companion object {
        private const val LOGTAG = "RefreshTokenTask"
    }

    /**
     * @see [Logger.wtf]
     * @see [waitForRefreshFinished]
     * @see [refreshToken]
     */
    override suspend fun refreshSession() {
        // Only an IDLE watchdog starts a new refresh; a concurrent request shares the running
        // refresh's outcome instead of sending a second refresh.
        when (watchdog.busyIndicator) {
            SessionTaskWatchdog.BusyIndicator.AUTHENTICATING -> Logger.wtf(
                LOGTAG,
                "Refreshing when authentication in progress."
            )
            SessionTaskWatchdog.BusyIndicator.REFRESHING -> waitForRefreshFinished()
            SessionTaskWatchdog.BusyIndicator.IDLE -> refreshToken()
        }
    }

    /**
     * Refreshes the stored Oidc token by means of its refresh token and, when a Jwt Bearer client id is configured,
     * requests a new Jwt Bearer token.
     * Throws [OidcException.RefreshTokenFailedException] if no Oidc token or refresh token is stored.
     *
     * **Caution**. When no Jwt Bearer client id is configured, related [AuthTokenManager.jwtBearerToken]
     * will be set to null.
     *
     * @see AuthTokenManager.jwtBearerToken
     */
    private suspend fun callForRefresh() {
        // A missing Oidc token and a token without a refresh token both fail the same way.
        val refreshToken = AuthTokenManager.INSTANCE.oidcToken?.refreshToken ?: throw OidcException.RefreshTokenFailedException
        val httpService = PegaCoreHolder.pegaCore.getOkHttpClient()
        val oidcToken = callForRefreshToken(
            httpService,
            configuration = oidcConfig,
            refreshToken = refreshToken
        )
        // keep the previous refresh token when the response carries none
        AuthTokenManager.INSTANCE.oidcToken = if (oidcToken.refreshToken.isNullOrBlank()) oidcToken.copy(refreshToken = refreshToken) else oidcToken

        // Runs after the Oidc token is stored, so the bearer request uses the freshly issued id
        // token.
        AuthTokenManager.INSTANCE.jwtBearerToken = if (oidcConfig.jwtBearer.hasClientId()) {
            callForJwtBearerToken(
                httpService,
                configuration = oidcConfig,
                idToken = AuthTokenManager.INSTANCE.oidcToken?.idToken
            )
        } else null
    }

    /**
     * Switches [watchdog] indicator to refresh mode, performs [callForRefresh] and switches the indicator
     * back to idle mode, whatever the result.
     *
     * @see SessionTaskWatchdog
     */
    private suspend fun refreshToken() {
        // The indicator is set inside try so the finally block resets it to IDLE even if
        // callForRefresh throws, keeping waiting tasks from suspending forever.
        try {
            watchdog.busyIndicator = SessionTaskWatchdog.BusyIndicator.REFRESHING
            callForRefresh()
        }
        finally {
            watchdog.busyIndicator = SessionTaskWatchdog.BusyIndicator.IDLE
        }
    }

    /**
     * Logs that a refresh action is already in progress, delegates processing to [SessionTaskWatchdog.awaitIdle]
     * and throws [OidcException.RefreshTokenFailedException] in case of missing OidcToken afterwards.
     *
     * @see SessionTaskWatchdog
     * @see AuthenticationTask
     */
    private suspend fun waitForRefreshFinished() {
        Logger.info(LOGTAG, "Refreshing in progress, suspending till completion...")
        // Only the presence of the Oidc token is checked afterwards, so a failed refresh that left
        // the previous token in place still counts as success here.
        watchdog.awaitIdle()
        Logger.info(LOGTAG, "Refreshing operation finished, checking results...")
        // return successfully if the previous refresh has succeeded and we still hold the Oidc token
        if (AuthTokenManager.INSTANCE.oidcToken == null) throw OidcException.RefreshTokenFailedException
    }
}
