/*
 * Ties the shared core's coroutine job and WebView setup to a lifecycle. Creation installs a fresh
 * SupervisorJob, accepts cookies, clears any stored ones and enables WebView debugging in
 * debuggable builds. Destruction cancels that job and then clears it.
 */
package com.lanritec.mobileclient.sdk.observers

import android.content.pm.ApplicationInfo
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import kotlinx.coroutines.SupervisorJob

/**
 * This is [androidx.lifecycle.DefaultLifecycleObserver] implementation for internal use only
 * It tracks lifecycle events and manages [PegaCore] accordingly
 */
internal class PegaLifecycleObserver : DefaultLifecycleObserver {

    /**
     * : internal API only
     */
    override fun onCreate(owner: LifecycleOwner) {
        pegaCore.apply {
            // A SupervisorJob keeps one failing child coroutine from cancelling its siblings.
            setJob(SupervisorJob())
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Passing null means no callback is told when removal finishes.
            removeAllCookies(null)
        }
        if ((splitties.init.appCtx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

    }

    /**
     * : internal API only
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // Cancel first so coroutines still running under the old job stop before the reference is
        // dropped.
        pegaCore.getJob()?.cancel()
        pegaCore.apply {
            setJob(null)
        }
        super.onDestroy(owner)
    }
}
