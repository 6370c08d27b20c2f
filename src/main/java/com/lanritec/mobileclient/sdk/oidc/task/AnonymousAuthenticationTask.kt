package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.request.callForClientCredentialsAccessToken
import com.lanritec.mobileclient.sdk.oidc.request.callForGenerateOperator
import com.lanritec.mobileclient.sdk.oidc.request.callForROPCAccessToken
import com.lanritec.mobileclient.sdk.oidc.response.OperatorCredentials

/**
 * Performs anonymous authentication with ROPC operator credentials, generating an operator
 * when needed, and stores the resulting token.
 */
internal class AnonymousAuthenticationTask(
    private val ropc: Boolean
) : AuthenticationTask() {

    override suspend fun authenticate() {
        val httpClient = PegaCoreHolder.pegaCore.getOkHttpClient()
        // Credentials are resolved before the token call, which may first generate and store a new
        // operator.
        val operatorCredentials = resolveOperator()
        val tokenResponse = callForROPCAccessToken(
            httpClient,
            oidcConfig,
            operatorCredentials.username,
            operatorCredentials.password
        )
        // Stores the ROPC token only after the call succeeds; a thrown error leaves the stored
        // token unchanged.
        AuthTokenManager.INSTANCE.setOidcToken(tokenResponse)
    }

    /**
     * Obtains a client-credentials token, generates an operator with it and stores the
     * operator's credentials.
     */
    internal suspend fun generateOperator(): OperatorCredentials {
        val httpClient = PegaCoreHolder.pegaCore.getOkHttpClient()
        val tokenResponse = callForClientCredentialsAccessToken(httpClient, oidcConfig)
        val operatorCredentials = callForGenerateOperator(
            httpClient,
            oidcConfig,
            tokenResponse.accessToken,
            PegaCoreHolder.pegaCore.channelId
        )
        // Stores the new credentials so later calls reuse this operator instead of generating
        // another.
        AuthTokenManager.INSTANCE.setRopcCredentials(operatorCredentials)
        return operatorCredentials
    }

    /**
     * With ropc set, stored credentials are reused or an operator is generated; otherwise stored
     * credentials must already exist, and their absence throws IllegalStateException.
     */
    private suspend fun resolveOperator(): OperatorCredentials =
        if (ropc) {
            AuthTokenManager.INSTANCE.getRopcCredentials() ?: generateOperator()
        } else {
            checkNotNull(AuthTokenManager.INSTANCE.getRopcCredentials()) { "ROPC user credentials cannot be empty" }
        }

    /**
     * Resuming is not supported; the result is ignored and only a warning is logged.
     */
    override fun resume(value: Result<Any?>) {
        Logger.warning("AnonymousAuthenticationTask", "Anonymous authentication does not support resuming")
    }

    // Last in the class: a next line starting with `override` would be read as the companion's name.
    companion object
}
