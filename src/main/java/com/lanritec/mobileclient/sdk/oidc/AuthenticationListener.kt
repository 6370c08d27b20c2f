/*
 * Declares session event callbacks; each has an empty default, so an implementer overrides only
 * what it needs.
 */
package com.lanritec.mobileclient.sdk.oidc

interface AuthenticationListener {
    fun onAuthenticated(session: AuthenticationSession) {}

    fun onLogout(session: AuthenticationSession) {}

    fun onRefreshFailed(session: AuthenticationSession) {}

    fun onFailure(session: AuthenticationSession, error: Throwable?) {}
}
