/*
 * After each successful authentication, registers the stored push token if one exists; with no
 * token, nothing happens.
 */
package com.lanritec.mobileclient.sdk.notifications

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession

internal class PushSessionListener : AuthenticationListener {
    override fun onAuthenticated(session: AuthenticationSession) {
        PegaCoreHolder.pegaCore.getToken()?.let(PushNotifications::register)
    }
}
