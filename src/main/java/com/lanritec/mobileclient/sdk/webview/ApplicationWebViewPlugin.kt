/*
 * A web view plugin registered as "__application". It publishes app details to JavaScript as
 * observable values: log level, version name, version code and app alias. It also opens URLs in
 * other apps and relays OpenUrlAction events from the EventBus to page listeners of type
 * "openurl". getMethods injects a script that aliases the plugin as window.pms.application. The
 * bridge class routes JavaScript calls to openApplication, addListener and removeListener.
 */
package com.lanritec.mobileclient.sdk.webview

import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.snackbar.Snackbar
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.InlineScript
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.ObservableValue
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.utils.color.openExternally
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import splitties.init.appCtx

@plugin.api.annotation.meta.PluginName(name = "__application")
class ApplicationWebViewPlugin constructor(webView: PMCWebView) : WebViewPlugin(webView) {
    private val versionCode: String
    private val versionName: String

    /**
     * This init block runs before the property initializers declared below it, so versionName and
     * versionCode are already set when version and buildVersion are built from them.
     */
    init {
        val packageInfo =
            appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
        versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
        versionName = packageInfo.versionName
    }

    val logLevel by ObservableValue(
        JavaScriptValue(appCtx.resources.getString(R.string.pmc_log_level))
    )
    val version by ObservableValue(JavaScriptValue(versionName))
    val buildVersion by ObservableValue(JavaScriptValue(versionCode))
    val appAlias by ObservableValue(JavaScriptValue(pegaCore.getAppId() ?: ""))

    /**
     * The lazy holder yields one function object. That same object is passed to both subscribe and
     * unsubscribe.
     */
    private val openUrlLazy = lazy {
        fun(event: OpenUrlAction) {
            Logger.debug(TAG, "OpenUrl action: ${event.uri}")
            dispatchEvent(event.buildOpenUrlCommand())
        }
    }

    private val openUrlHandler by openUrlLazy

    override fun getMethods(): List<Resolvable> {
        return listOf(
            InlineScript("window.pms.application = window.pms.plugins.__application;")
        )
    }

    override fun addListener(type: JavaScriptValue) {
        super.addListener(type)
        // Once an openurl listener exists, a sticky event left from before is removed and
        // delivered first. Only then is the handler subscribed for later events.
        if (hasListeners("openurl")) {
            with(EventBus) {
                val stickyEvent = getStickyEvent(OpenUrlAction::class.java)
                if (stickyEvent != null) {
                    removeSticky(OpenUrlAction::class.java)
                    openUrlHandler.invoke(stickyEvent)
                }
                subscribe(OpenUrlAction::class.java, openUrlHandler)
            }
        }
    }

    override fun removeListener(type: JavaScriptValue) {
        super.removeListener(type)
        // The handler is unsubscribed only after the last openurl listener is removed.
        if (!hasListeners("openurl")) {
            EventBus.unsubscribe(OpenUrlAction::class.java, openUrlHandler)
        }
    }

    fun openApplication(urlString: JavaScriptValue, promise: Resolver) {
        Logger.debug(TAG, "Opening ${urlString.asString()} url")

        val url = Uri.parse(urlString.asString())

        // Only a URI with a non-blank scheme is tried. For example, "mailto:a@b" is tried, while a
        // bare "page" has no scheme and is rejected.
        if (url?.scheme?.isNotBlank() == true) {

            if (url.openExternally()) {
                promise.resolve()
            } else {
                val errorMessage = appCtx.getString(R.string.application_open_failed)

                rejectOpenApplication(promise, errorMessage)
            }

        } else {
            val errorMessage = appCtx.getString(R.string.application_open_failed)
            rejectOpenApplication(promise, errorMessage)
        }
    }

    private fun rejectOpenApplication(promise: Resolver, errorMessage: String) {
        // The promise is rejected first. The snackbar is extra feedback and is shown only while an
        // activity is attached.
        promise.reject(ErrorEvent(errorMessage))

        val activity = this.activity
        if (activity != null) {
            // Snackbar is a view operation, so it is launched on the main dispatcher.
            webView?.launch(Dispatchers.Main) {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.application_open_failed,
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        private const val TAG = "ApplicationWebViewPlugin"
    }
}
