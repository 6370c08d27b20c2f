/*
 * Contract for a task that refreshes the authentication session, plus a static helper class that
 * looks up the OIDC configuration and the session task watchdog from the shared core's services.
 */
package com.lanritec.mobileclient.sdk.oidc.task;

import f.w;

import com.lanritec.mobileclient.sdk.PegaCoreHolder;
import com.lanritec.mobileclient.sdk.oidc.OidcConfig;
import com.lanritec.mobileclient.sdk.oidc.OidcException;

import java.security.NoSuchAlgorithmException;

public interface SessionTask {

  /**
   * Can fail with an authorization error, a refresh-token failure or NoSuchAlgorithmException.
   */
  Object refreshSession(f.z.d_2<? super w> continuation)
      throws OidcException.AuthorizationException, OidcException.RefreshTokenFailedException,
      NoSuchAlgorithmException;

  final class SessionTaskAccessor {

    /**
     * Looked up again on each call rather than cached.
     */
    public static OidcConfig getOidcConfig(SessionTask task) {
      return PegaCoreHolder.getPegaCore2().getServices().getOidcConfig();
    }

    public static SessionTaskWatchdog getWatchdog(SessionTask task) {
      return PegaCoreHolder.getPegaCore2().getServices().getSessionTaskWatchdog();
    }
  }
}
