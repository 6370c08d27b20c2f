package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.lanritec.mobileclient.sdk.oidc.OidcException
import java.security.NoSuchAlgorithmException

/**
 * SessionTask that depends on the OidcConfig. It provides utility getters to obtain the parent OidcConfig instance,
 * the global instance of SessionTaskWatchdog and implements a wrapper around `authenticate` method that
 * handles the status update.
 */
sealed class AuthenticationTask : SessionTask {

    @Throws(OidcException.AuthorizationException::class, NoSuchAlgorithmException::class)
    override suspend fun refreshSession() {
        // Reset in finally, so the watchdog returns to IDLE after success, an exception or
        // coroutine cancellation.
        watchdog.busyIndicator = SessionTaskWatchdog.BusyIndicator.AUTHENTICATING
        try {
            authenticate()
        } finally {
            watchdog.busyIndicator = SessionTaskWatchdog.BusyIndicator.IDLE
        }
    }

    @Throws(OidcException.AuthorizationException::class, NoSuchAlgorithmException::class)
    abstract suspend fun authenticate()

    internal abstract fun resume(value: Result<Any?>)
}

/**
 * Resolved through the accessor on every read, so nothing is cached in the task.
 */
internal val SessionTask.oidcConfig: OidcConfig
    get() = SessionTask.SessionTaskAccessor.getOidcConfig(this)

internal val SessionTask.watchdog: SessionTaskWatchdog
    get() = SessionTask.SessionTaskAccessor.getWatchdog(this)
