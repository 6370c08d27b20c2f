/*
 * Registers a device push token with the server, but only while the session is authenticated. The
 * request is built on the caller's thread and sent asynchronously in the core coroutine scope, and
 * its response is never read.
 */
package com.lanritec.mobileclient.sdk.notifications

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await
import kotlinx.coroutines.launch

internal object PushNotifications {

    fun register(pushToken: String) {
        if (PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated) {
            Logger.info("PushNotifications", "Registering push token to the server")

            // Throws IllegalStateException on the caller's thread, before any request is launched,
            // if no server URL is configured.
            val serverUrl = checkNotNull(PegaCoreHolder.pegaCore.getServerUrl()) {
                "serverUrl not set"
            }
            val tokenRegistrationRequest = TokenRegistrationRequest(serverUrl, pushToken)

            PegaCoreHolder.pegaCore.getScope().launch {
                val httpClient = PegaCoreHolder.pegaCore.authClient
                val httpRequest = tokenRegistrationRequest.build()
                try {
                    val httpCall = httpClient.newCall(httpRequest)
                    httpCall.await()
                } catch (e: Exception) {
                    Logger.warning(
                        "FireAndForget",
                        "Request to ${httpRequest.url} failed",
                        e
                    )
                }
            }
        } else {
            Logger.error(
                "PushNotifications",
                "Not registering push token, because not authenticated"
            )
        }
    }
}
