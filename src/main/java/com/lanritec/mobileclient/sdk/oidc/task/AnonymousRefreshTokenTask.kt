package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.OidcException
import java.security.NoSuchAlgorithmException

/**
 * SessionTask that first tries to refresh existing session and if it fails, re-authenticates using anonymous account.
 *
 * @param taskFactory TaskFactory instance to create reauthentication task from
 */
internal class AnonymousRefreshTokenTask(
    private val taskFactory: TaskFactory,
) : RefreshTokenTask() {

    /**
     * Refreshes the session and falls back to re-authenticating with the anonymous operator if the refresh fails.
     */
    @Throws(OidcException.AuthorizationException::class, NoSuchAlgorithmException::class)
    override suspend fun refreshSession() {
        // Any exception from the refresh, not only authorization errors, starts the anonymous
        // re-authentication. Exceptions from that second attempt reach the caller.
        try {
            super.refreshSession()
        } catch (e: Exception) {
            Logger.warning(LOG_TAG, "Refreshing token failed, trying to re-authenticate using anonymous operator")
            reauthenticateAnonymously()
        }
    }

    /**
     * Reauthenticates using the task created by the task factory.
     */
    @Throws(OidcException.AuthorizationException::class, NoSuchAlgorithmException::class)
    private suspend fun reauthenticateAnonymously() {
        // A new re-authentication task is created from the factory on every fallback.
        taskFactory.createReauthTask().refreshSession()
    }

    companion object {
        private const val LOG_TAG = "AnonymousRefreshTokenTask"
    }
}
