package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.lanritec.mobileclient.sdk.oidc.OidcException

import java.security.NoSuchAlgorithmException

interface SessionTask {

  /**
   * Returns through the continuation, so it is called as a suspending function.
   */
  @Throws(OidcException.AuthorizationException::class, OidcException.RefreshTokenFailedException::class,
      NoSuchAlgorithmException::class)
  suspend fun refreshSession()

  object SessionTaskAccessor {

    /**
     * Ignores the task argument and reads the configuration from the global core.
     */
    @JvmStatic
    fun getAuthHandler(task: SessionTask): OidcConfig {
      return PegaCoreHolder.getPegaCore().getOidcSession().configuration
    }

    /**
     * Ignores the task argument and returns the watchdog shared through the global core.
     */
    @JvmStatic
    fun getWatchdog(task: SessionTask): SessionTaskWatchdog {
      return PegaCoreHolder.getPegaCore().getOidcSession().watchdog
    }
  }
}

internal val SessionTask.taskDelegate: OidcConfig
  get() = SessionTask.SessionTaskAccessor.getAuthHandler(this)

internal val SessionTask.watchdog: SessionTaskWatchdog
  get() = SessionTask.SessionTaskAccessor.getWatchdog(this)
