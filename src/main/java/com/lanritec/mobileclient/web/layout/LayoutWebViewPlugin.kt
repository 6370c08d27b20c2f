/*
 * Carries out the layout actions that page JavaScript triggers through LayoutBridge: going back,
 * switching to a configured navigation item and reporting the navigation stack size. Each action
 * finds the PortalLayout that owns the web view's parent component and calls its presenter inside
 * a coroutine on the main dispatcher. If that owner is not a PortalLayout, the action does
 * nothing. All coroutines share one SupervisorJob, so one failing launch does not cancel the
 * others, and deallocate cancels them together.
 */
package com.lanritec.mobileclient.web.layout

import androidx.lifecycle.ViewModelProvider
import plugin.api.annotation.meta.PluginName
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@PluginName(name = "layout")
class LayoutWebViewPlugin(webView: PMCWebView) : WebViewPlugin(webView) {
    companion object {
        private const val TAG = "LayoutWebViewPlugin"
    }

    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob)


    override fun deallocate() {
        super.deallocate()
        // Cancelling after super.deallocate drops launches still waiting for the main thread, so
        // no presenter call starts once the plugin is released.
        scope.coroutineContext.cancel()
        supervisorJob.cancel()
    }

    fun selectLastVisitedNavigationItem() {
        scope.launch {
            val portalLayout = webView?.parentComponent?.owner as? PortalLayout
            portalLayout?.presenter?.navigateBack()
        }
    }

    fun selectNavigationItem(navItem: JavaScriptValue) {
        val itemId = navItem.asMap()["id"] as String? ?: let {
            Logger.error(TAG, "ID of navigation item not provided")
            return
        }

        val fragmentActivity = activity ?: return
        val layout = ViewModelProvider(fragmentActivity).get(LayoutStateViewModel::class.java)
        val layoutState = layout.state.value
        // The lookup runs on the calling thread against the LayoutStateViewModel's current state; only
        // the tab switch is posted to the main scope.
        val navItem = layoutState?.navigation?.items?.find { it.itemId == itemId } ?: let {
            Logger.error(TAG, "Unable to find nav item with id=$itemId")
            return
        }

        scope.launch {
            val portalLayout = webView?.parentComponent?.owner as? PortalLayout
            portalLayout?.presenter?.switchTab(navItem.itemId, true)
        }
    }

    fun getCurrentNavigationItemStackSize(promise: Resolver) {
        scope.launch {
            val portalLayout = webView?.parentComponent?.owner as? PortalLayout
            // If the owner, the presenter or the stack size is null, the promise is left
            // unresolved.
            portalLayout?.presenter?.getStackSize()?.let { stackSize ->
                promise.resolve(JavaScriptValue(stackSize))
            }
        }
    }
}
