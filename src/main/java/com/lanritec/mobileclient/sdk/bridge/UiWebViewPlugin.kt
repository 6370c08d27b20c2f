/*
 * Exposes UI controls to the page's script under the plugin name __ui and aliases them as
 * window.pms.ui. The host's swipe-to-refresh gesture either raises a script "refresh" event or
 * reloads the page. The script can toggle the spinner and toolbar and resize the hosting
 * component. It can also open an action sheet whose chosen item's userInfo resolves the script's
 * promise. Coroutines run on the main dispatcher under a SupervisorJob that deallocate cancels.
 */
package com.lanritec.mobileclient.sdk.bridge

import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.Event
import com.lanritec.mobileclient.sdk.js.InlineScript
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.PickerDialogFragment
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.ceil

@plugin.api.annotation.meta.PluginName(name = "__ui")
class UiWebViewPlugin(webView: PMCWebView) : WebViewPlugin(webView) {

    companion object {

    }

    override fun getMethods(): List<Resolvable> {
        return listOf(
            InlineScript("window.pms.ui = window.pms.plugins.__ui;")
        )
    }

    /**
     * With a SupervisorJob, one failed action-sheet coroutine does not cancel the others.
     * Cancelling it in deallocate cancels any coroutine still waiting on a picker.
     */
    private val scope = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + scope)

    /**
     * Read on first use, which needs a live activity; requireNotNull throws if there is none.
     */
    private val density by lazy {
        requireNotNull(activity).resources.displayMetrics.density
    }

    override fun deallocate() {
        super.deallocate()
        scope.cancel()
    }

    override fun onInitialized() {
        (webView?.parentComponent as? WebViewComponent)?.swipeRefreshLayout?.setOnRefreshListener(::refresh)
    }

    /**
     * Pages that listen for "refresh" handle reloading themselves; otherwise the whole page is
     * reloaded on the UI thread. The toolbar is hidden in both cases and shown again by
     * stopRefreshing.
     */
    private fun refresh() {
        webView?.parentComponent?.setToolbarVisible(false)
        if (hasListeners("refresh")) {
            dispatchEvent(Event("refresh"))
        } else {
            this.activity?.runOnUiThread {
                this@UiWebViewPlugin.webView?.reload()
            }
        }
    }

    fun startRefreshing() {
        webView?.parentComponent?.setToolbarVisible(false)

        Logger.debug("__ui", "Start refreshing by triggering JS API")
        // The spinner is changed through runOnUiThread so the view is touched on the UI thread.
        this.activity?.runOnUiThread {
            (this@UiWebViewPlugin.webView?.parentComponent as? WebViewComponent)?.swipeRefreshLayout?.isRefreshing = true
        }
    }

    fun stopRefreshing() {
        webView?.parentComponent?.setToolbarVisible(true)

        Logger.debug("__ui", "Stop refreshing by triggering JS API")
        this.activity?.runOnUiThread {
            (this@UiWebViewPlugin.webView?.parentComponent as? WebViewComponent)?.swipeRefreshLayout?.isRefreshing = false
        }
    }

    fun show() {
        if (hasListeners("show")) {
            dispatchEvent(Event("show"))
        }
    }

    fun updateHeight(heightPx: JavaScriptValue) {
        // The script's value is truncated to whole CSS pixels before scaling and only then rounded
        // up. For example, 120.7 at density 2.625 gives 120 * 2.625 = 315.0, so 315 device pixels.
        val height = ceil(heightPx.asNumber().toInt() * density).toInt()
        Logger.debug("__ui", "WebView '${webView?.parentComponent?.componentName}' requested for height: $height")
        (webView?.parentComponent as? WebViewComponent)?.htmlHeight = height
    }

    @Synchronized fun showActionSheet(actions: JavaScriptValue, promise: Resolver) {
        // A fragment already added under the tag "ActionPickerFragment" means a sheet is showing,
        // so the new request is rejected instead of stacking a second dialog.
        activity?.let { a ->
            val existFragment = a.supportFragmentManager.findFragmentByTag("ActionPickerFragment")
            if (existFragment != null && existFragment.isAdded) {
                promise.reject(ErrorEvent("ActionSheet already added"))
                return
            }

            // Parsing and picking run in the main-scope coroutine. An empty list after parsing,
            // such as one whose items all lack a title, is rejected before any dialog is shown.
            coroutineScope.launch {
                try {
                    val menuItems = ActionPickerFragment.WebActionItem.parseList(actions)
                    if (menuItems.isEmpty()) {
                        promise.reject(ErrorEvent("Empty action list"))
                        return@launch
                    }

                    val result = ActionPickerFragment.create(actionSheetItems = menuItems).pick(a.supportFragmentManager)
                    (result as? ActionPickerFragment.WebActionItem)?.let {
                        promise.resolve(it.userInfo)
                    } ?: run {
                        promise.reject(ErrorEvent(ClassCastException("Result is not a type of WebActionItem")))
                    }
                } catch (e: PickerDialogFragment.CancelledException) {
                    promise.reject(ErrorEvent(e))
                }
            }
        } ?: run {
            promise.reject(ErrorEvent("Fatal error: Activity not available"))
        }
    }


}
