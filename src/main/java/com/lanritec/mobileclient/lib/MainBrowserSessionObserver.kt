/*
 * Reacts to browser session errors reported by the SDK's web view manager, either by showing an
 * in-app error on the main activity or by logging out. It times how long the activity stayed
 * paused, and that time decides whether an expired session gets an in-app error or the full
 * session timeout. For no connection it shows an error only when offline mode is disabled, and
 * only logs a warning otherwise. Registration happens in onCreate and is removed in onDestroy.
 */
package com.lanritec.mobileclient.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.webview.BrowserSessionError
import com.lanritec.mobileclient.sdk.webview.BrowserSessionException
import com.lanritec.mobileclient.sdk.webview.BrowserSessionErrorListener

internal class MainBrowserSessionObserver : DefaultLifecycleObserver, BrowserSessionErrorListener {
    /**
     * Milliseconds between the last pause and the following resume; 0 until the first resume that
     * follows a pause.
     */
    private var backgroundDuration: Long = 0
    /**
     * Wall-clock time of the last pause; 0 means the activity has not been paused yet.
     */
    private var pausedAt: Long = 0
    private lateinit var mainActivity: MainActivity

    companion object {
        private const val LOG_TAG: String = "MainBrowserSessionObserver"
    }

    override fun onCreate(lifecycleOwner: LifecycleOwner) {
        // The cast requires a MainActivity owner, and onError uses the stored activity, so this
        // must run before any error arrives.
        mainActivity = lifecycleOwner as MainActivity
        PegaCoreHolder.getPegaCore().webViewManager.addListener(this)
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        PegaCoreHolder.getPegaCore().webViewManager.removeListener(this)
    }

    override fun onStart(lifecycleOwner: LifecycleOwner) {
        super.onStart(lifecycleOwner)
    }

    override fun onStop(lifecycleOwner: LifecycleOwner) {
        super.onStop(lifecycleOwner)
    }

    override fun onPause(owner: LifecycleOwner) {
        pausedAt = System.currentTimeMillis()
    }

    /**
     * Example: paused at 1,000,000 and resumed at 1,600,000 gives 600,000 ms, which is ten
     * minutes. pausedAt is never reset, so each resume measures from the most recent pause.
     */
    override fun onResume(owner: LifecycleOwner) {
        backgroundDuration =
            if (pausedAt > 0) System.currentTimeMillis() - pausedAt else 0
    }

    override public fun onError(error: BrowserSessionError) {
        val activity = mainActivity
        when(error) {
            BrowserSessionError.SESSION_EXPIRED -> {
                // The limit is 3,600,000 ms. A 10-minute background time (600,000) shows the
                // in-app error, while two hours (7,200,000) calls onSessionTimeout.
                if (backgroundDuration < 60 * 60 * 1000) { // 1 hour
                    activity.showInAppError(MainActivity.InAppCommonErrorInfo.SESSION_EXPIRED_INFO)
                } else {
                    activity.onSessionTimeout()
                }
            }

            BrowserSessionError.SECURE_CONNECTION -> {
                activity.showInAppError(MainActivity.InAppCommonErrorInfo.SECURE_CONNECTION_INFO)
            }

            BrowserSessionError.MOBILE_AUTHSERVICE_DISABLED -> {
                activity.showInAppError(MainActivity.InAppCommonErrorInfo.AUTHSERVICE_DISABLED_INFO)
            }

            BrowserSessionError.NO_CONNECTION -> {
                // In offline-enabled apps a lost connection is expected, so no error is shown to
                // the user.
                if (!ContainerConfigManager.getContainerConfiguration().offline.enabled) {
                    activity.showInAppError(MainActivity.InAppCommonErrorInfo.NO_CONNECTION_INFO)
                } else {
                    Logger.warning(LOG_TAG, "No network connection to server in offline enabled app")
                }
            }

            BrowserSessionError.INSUFFICIENT_PERMISSIONS -> {
                // The error is wrapped in BrowserSessionException, the type that
                // MainAuthenticationObserver.getErrorMessageRes turns into a login message.
                PegaCoreHolder.getPegaCore().getOidcSession().logout(BrowserSessionException(error))
            }

            BrowserSessionError.PORTAL_ERROR -> {
                PegaCoreHolder.getPegaCore().getOidcSession().logout(BrowserSessionException(error))
            }

            BrowserSessionError.INTERNAL_ERROR -> {
                // Internal errors are shown in place, with no logout and no redirect.
                activity.showInAppError(MainActivity.InAppCommonErrorInfo.INTERNAL_ERROR_INFO)
            }
        }
    }
}
