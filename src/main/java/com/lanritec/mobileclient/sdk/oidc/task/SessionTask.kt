/*
 * Declares a suspending session refresh that may throw authorization, refresh-token or algorithm
 * errors, plus static accessors for Java callers. The accessors return the OIDC configuration and
 * watchdog of the session held by the global core.
 */
package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.lanritec.mobileclient.sdk.oidc.OidcException

import java.security.NoSuchAlgorithmException

interface SessionTask {

  /**
   * Called as a suspending function; it returns when the task has finished.
   */
  @Throws(OidcException.AuthorizationException::class, OidcException.RefreshTokenFailedException::class,
      NoSuchAlgorithmException::class)
  suspend fun refreshSession()

  object SessionTaskAccessor {

    @JvmStatic
    fun getOidcConfig(task: SessionTask): OidcConfig {
      // Looked up from the holder on each call rather than cached.
      return PegaCoreHolder.getPegaCore().getOidcSession().configuration
    }

    @JvmStatic
    fun getWatchdog(task: SessionTask): SessionTaskWatchdog {
      return PegaCoreHolder.getPegaCore().getOidcSession().watchdog
    }
  }
}
