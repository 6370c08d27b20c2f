/*
 * Abstract source of per-webview handler registries with one process-wide default slot, filled
 * through internal setDefault. Reading default before that throws
 * UninitializedPropertyAccessException, so callers can check hasDefault first.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

import android.content.pm.PackageManager
import com.lanritec.mobileclient.sdk.webview.PMCWebView

abstract class SessionStore {
    abstract val timestamp: Long

    @Throws(PackageManager.NameNotFoundException::class)
    abstract fun acquire(webView: PMCWebView): Map<String, HandlerRegistry>

    companion object {
        private var defaultInstance: SessionStore? = null


        val default: SessionStore
            get() = defaultInstance
                ?: throw UninitializedPropertyAccessException("lateinit property default has not been initialized")

        val hasDefault: Boolean
            get() = defaultInstance != null

        // Replaces any earlier default.
        internal fun setDefault(sessionStore: SessionStore) {
            defaultInstance = sessionStore
        }
    }
}
