package com.lanritec.mobileclient.sdk.webview

import android.os.Build
import android.provider.Settings
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.js.Event
import com.lanritec.mobileclient.sdk.js.InlineScript
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.ObservableValue
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import plugin.api.annotation.meta.PluginName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Exposed to page scripts as `window.pms.plugins.__device`, and aliased to `window.pms.device` by
 * the script in [methods].
 */
@PluginName(name = "__device")
internal class DeviceWebViewPlugin(webView: PMCWebView) :
    WebViewPlugin(webView) {
    /**
     * Set while a programmatic back is pending, so [shouldHandleBackButton] returns false and the
     * resulting back press reaches the default behaviour instead of looping back to the page.
     */
    private var goingBack: Boolean = false
    /**
     * Resolved once per plugin instance; a null result or any exception from the settings lookup
     * falls back to the core device identity UUID.
     */
    private val androidId: String =
        try {
            Settings.Secure.getString(
                webView.context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (exception: Exception) {
            Logger.warning(TAG, "Could not get ANDROID_ID, falling back to UUID", exception)
            null
        } ?: PegaCoreHolder.pegaCore.preferences.getOrCreateUuid()

    /**
     * Gets the device's operating system name.
     *
     * Returns: `"Android"`
     */
    val systemName: JavaScriptValue by ObservableValue(JavaScriptValue("Android"))

    /**
     * Gets the operating system version.
     *
     * Returns: The result of [android.os.Build.VERSION.RELEASE].
     */
    val systemVersion: JavaScriptValue by ObservableValue(JavaScriptValue(Build.VERSION.RELEASE))

    /**
     * Gets the device's model.
     *
     * Returns: The result of
     * [[android.os.Build.MANUFACTURER] + " " + [android.os.Build.MODEL].]
     */
    val model: JavaScriptValue by ObservableValue(
        JavaScriptValue(Build.MANUFACTURER + " " + Build.MODEL)
    )

    /**
     * Gets the device's unique Android ID.
     *
     * Returns: [android.provider.Settings.Secure.ANDROID_ID], or a UUID if it cannot be read.
     */
    val identifier: JavaScriptValue by ObservableValue(JavaScriptValue(androidId))

    /**
     * Gets all [InlineScript]s for JS proxies that must be injected into the web page
     *
     * Returns: methods defined in this class.
     */
    override fun getMethods(): List<Resolvable> =
        listOf(
            InlineScript("window.pms.device = window.pms.plugins.__device;")
        )

    /**
     * The flag is raised before the coroutine is launched so the back press it triggers already
     * sees it; it is cleared only after onBackPressed returns. If webView is null nothing runs and
     * the flag stays true.
     */
    fun goBack() {
        goingBack = true
        webView?.launch(Dispatchers.Main) {
            activity?.onBackPressed()
                ?: Logger.warning(TAG, "Cannot perform go back, because activity is null")
            goingBack = false
        }
    }

    /**
     * Checks whether Android's default back button behavior should be disabled for this webview.
     *
     * Returns: `true` if the default behavior should be disabled; `false` otherwise.
     */
    fun shouldHandleBackButton(): Boolean = !goingBack && hasListeners("backbuttonpressed")

    /**
     * Notifies PMC that the hardware back button was pressed.
     */
    fun fireBackButtonPressed() {
        // Page listeners decide what happens; [shouldHandleBackButton] is only true while at least
        // one "backbuttonpressed" listener is registered.
        dispatchEvent(Event("backbuttonpressed"))
    }

    companion object {
        private const val TAG = "DeviceWebViewPlugin"
    }
}
