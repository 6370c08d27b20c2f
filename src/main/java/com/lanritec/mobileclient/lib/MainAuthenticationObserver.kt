/*
 * Watches the SDK's OIDC session while the main activity exists and sends the user back to the
 * login screen when authentication fails or a token refresh fails. onCreate captures the activity,
 * registers this listener and registers the session timeout observers, and onDestroy undoes both.
 * Both failure callbacks go through redirectToLogin, which maps the error to an optional message,
 * starts LoginActivity and finishes the main activity.
 */
package com.lanritec.mobileclient.lib

import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.lib.expiry.SessionTimeouts
import com.lanritec.mobileclient.lib.login.LoginActivity
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.oidc.OidcException.SessionExpiredException
import com.lanritec.mobileclient.sdk.webview.BrowserSessionError
import com.lanritec.mobileclient.sdk.webview.BrowserSessionException

class MainAuthenticationObserver : DefaultLifecycleObserver, AuthenticationListener {
    /**
     * Set in onCreate; a failure callback arriving before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainActivity: MainActivity

    /**
     * Only session expiry and three browser session errors give a message. The other browser
     * errors, any other throwable and null all give null, so the login screen then opens without a
     * message.
     */
    private fun getErrorMessageRes(e: Throwable?): Int? {
        when (e) {
            is SessionExpiredException -> return R.string.session_expired_error_message
            is BrowserSessionException -> when (e.error) {
                BrowserSessionError.INSUFFICIENT_PERMISSIONS ->
                    return R.string.insufficient_permissions_error_message

                BrowserSessionError.PORTAL_ERROR ->
                    return R.string.portal_error_message

                // The sdk reports a disabled mobile authentication service only as this browser
                // session error.
                BrowserSessionError.MOBILE_AUTHSERVICE_DISABLED ->
                    return R.string.mobile_disabled_error_message

                BrowserSessionError.SECURE_CONNECTION,
                BrowserSessionError.NO_CONNECTION,
                BrowserSessionError.SESSION_EXPIRED,
                BrowserSessionError.INTERNAL_ERROR ->
                    return null
            }
        }
        return null
    }

    private fun redirectToLogin(e: Throwable?) {
        val activity = mainActivity
        val errMsgRes = getErrorMessageRes(e)

        // SINGLE_TOP with CLEAR_TOP reuses a LoginActivity already on the back stack and removes
        // the activities above it, instead of stacking a new login screen.
        activity
            .startActivity(
                LoginActivity.createIntent(
                    activity,
                    message = errMsgRes?.let { activity.getString(it) },
                    again = true
                )
                    .setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
            )
        // Finishing ends this lifecycle, so onDestroy below then removes this listener and the
        // timeout observers.
        activity.finish()
    }

    override fun onCreate(lifecycleOwner: LifecycleOwner) {
        // The cast throws ClassCastException if this observer is attached to any owner other than
        // a MainActivity.
        mainActivity = lifecycleOwner as MainActivity
        PegaCoreHolder.getPegaCore().getOidcSession().addListener(this)

        SessionTimeouts.registerObservers()
    }

    override fun onResume(lifecycleOwner: LifecycleOwner) {
        super.onResume(lifecycleOwner)
    }

    /**
     * Mirrors onCreate so the session no longer calls into a destroyed activity.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        PegaCoreHolder.getPegaCore().getOidcSession().removeListener(this)

        SessionTimeouts.unregisterObservers()
    }

    override fun onStart(lifecycleOwner: LifecycleOwner) {
        super.onStart(lifecycleOwner)
    }

    override fun onPause(lifecycleOwner: LifecycleOwner) {
        super.onPause(lifecycleOwner)
    }

    override fun onStop(lifecycleOwner: LifecycleOwner) {
        super.onStop(lifecycleOwner)
    }

    override public fun onFailure(session: AuthenticationSession, e: Throwable?) {
        redirectToLogin(e)
    }

    override public fun onRefreshFailed(
        session: AuthenticationSession,
    ) {
        // SessionExpiredException is passed as an object value, and getErrorMessageRes maps it to
        // the session expired message.
        redirectToLogin(SessionExpiredException)
    }
}
