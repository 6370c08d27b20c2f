/*
 * Hosts a web page inside an inflated PMCWebViewLayout and acts as the native side of the page's
 * "__ui" plugin. Native events such as resume, page load, FAB actions and header button taps are
 * sent to the page as CustomEvents through that plugin. Loads and navigations clear htmlHeight and
 * the toolbar, and each change of htmlHeight asks the owner to hide this component when it is the
 * root component. start reads a configuration map once to build the header, toolbar and
 * appearance. onDestroy runs only once and leaves the base teardown to closeBase.
 */
package com.lanritec.mobileclient.sdk.components

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanritec.mobileclient.sdk.ResourceIds
import com.lanritec.mobileclient.sdk.bridge.UiWebViewPlugin
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.isAppUri
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import com.lanritec.mobileclient.sdk.webview.PMCWebViewLayout
import com.lanritec.mobileclient.sdk.webview.PmcWebViewClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class WebViewComponent(owner: ComponentContainer, activity: FragmentActivity?) :
    ViewComponent(owner, activity) {

    /**
     * Set by the first onDestroy call so that later calls return early and the web view is
     * destroyed only once.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Only a real change triggers the owner call, so setting 0 when the height is already 0 does
     * nothing.
     */
    var htmlHeight: Int by Delegates.observable(0) { _, previous, current ->
        if (previous != current && owner.getRootComponent() == this) {
            owner.hideComponent(this)
        }
    }

    var pageLoaded: Boolean = false

    override fun onResume() {
        super.onResume()
        // Asks the page to report its height again, since it may have changed while the component
        // was paused.
        dispatchPageEvent("onheightrequested")
        val uiWebViewPlugin = webView.plugins["__ui"] as? UiWebViewPlugin
        if (uiWebViewPlugin != null) {
            uiWebViewPlugin.show()
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        webView.parentComponent = this
        // The listener is added only after the view exists, because webView reads its web view
        // from the inflated layout.
        webView.pmcWebViewClient.addListener(PageEventHandler())
    }

    override fun onAction(action: FabAction) {
        dispatchPageEvent("fabItemClick", action.userInfo)
    }

    override fun onHeaderButtonClick(button: Header.HeaderButton) {
        dispatchPageEvent("headerItemClick", button.userInfo)
    }

    open fun isUriAllowed(uri: Uri?): Boolean {
        return uri.isAppUri()
    }

    /**
     * Casts the current view on each access, so it needs the PMCWebViewLayout returned by
     * createView and throws before that or for any other view.
     */
    val webView: PMCWebView get() {
        return (view as PMCWebViewLayout).pmcWebView
    }

    val swipeRefreshLayout: SwipeRefreshLayout get() {
        return (view as PMCWebViewLayout).swipeRefresh
    }

    private inner class PageEventHandler: PmcWebViewClient() {

        override fun shouldOverrideUri(view: WebView?, uri: Uri?): Boolean {
            // A new navigation drops the previous page's height and toolbar, so stale values are
            // not applied to the next page.
            htmlHeight = 0
            toolbar = null
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            htmlHeight = 0
            toolbar = null
        }

        override fun onPageFinished(view: WebView, url: String) {
            // note that onPageFinished is could be called multiple times for one page (with iframes for instance)
            view.requestLayout()
            // Sent on every finish, so the page may receive several height requests for a single
            // load.
            dispatchPageEvent("onheightrequested")
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): PMCWebViewLayout {
        return inflater.inflate(ResourceIds.webViewLayout, container, false) as PMCWebViewLayout
    }

    fun closeBase() {
        // Runs the base teardown that onDestroy skips.
        super.onDestroy()
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        // getAndSet makes the check and the flag update one atomic step, so only the first caller
        // gets past it.
        if (this.closed.getAndSet(true)) {
            return
        }

        Logger.debug("WebViewComponent", "Closing")
        webView.destroy()
    }

    override fun updateOrientation() {
        super.updateOrientation()
        // Cancelling the earlier job means that two orientation changes 50 ms apart lead to one
        // hideComponent call, 100 ms after the second change.
        this.orientationJob?.cancel()
        this.orientationJob = launch(Dispatchers.Main) {
            delay(100)

            owner.hideComponent(this@WebViewComponent)
        }
    }

    private var orientationJob: Job? = null

    override fun start(configuration: Map<String, Any?>) {
        super.start(configuration)
        if (configuration.containsKey("header")) {
            // A key that is present but maps to null fails the !!, and a value that is not a map
            // fails the cast; both throw.
            val components = configuration["header"]!! as Map<String, Any>
            applyHeader(HeaderComponent(components))
        }
        if (configuration.containsKey("fab")) {
            val components = configuration["fab"]!! as Map<String, Any>
            toolbar = FabParser.parseFab(components)
        }
        // Runs after the "fab" branch, so when both keys are present the speed dial replaces the
        // single FAB.
        if (configuration.containsKey("fabMenu")) {
            val components = configuration["fabMenu"]!! as Map<String, Any>
            toolbar = FabParser.parseSpeedDial(components)
        }
        if (configuration.containsKey("appearance")) {
            val components = configuration["appearance"]!! as Map<String, Any>
            applyAppearance(components)
        }
    }

    private fun applyHeader(component: HeaderComponent) {
        val existing = this.header
        if (existing != null) {
            // Copying keeps the fields this method does not set, such as an appearance set
            // earlier.
            this.header = existing.copy(
                isHidden = component.hidden,
                title = if (component.title.type == HeaderTitle.Type.TEXT) component.title.value else null,
                leftItems = component.leftItems,
                rightItems = component.rightItems
            )
        } else {
            this.header = Header(
                isHidden = component.hidden,
                title = if (component.title.type == HeaderTitle.Type.TEXT) component.title.value else null,
                leftItems = component.leftItems,
                rightItems = component.rightItems
            )
        }
    }

    private fun applyAppearance(components: Map<String, Any>) {
        val headerValue = components["header"] as? String
        if (headerValue != null) {
            val appearance =
                HeaderAppearance.fromValue(headerValue)
            val existing = this.header
            if (existing != null) {
                this.header = existing.copy(appearance = appearance)
            } else {
                this.header = Header(appearance = appearance)
            }
        }
        val visible = components["fab"] as? String
        if (visible != null) {
            // Only the exact string "visible" shows the toolbar; any other string hides it, and a
            // value that is not a string changes nothing.
            setToolbarVisible(visible == "visible")
        }
        val navType = components["portalNavigation"] as? String
        if (navType != null) {
            // Navigation is dimmed only for the string "dimmed"; any other string gives the
            // undimmed form.
            this.navigation = Navigation(navType == "dimmed")
        }
    }

    private fun dispatchPageEvent(type: String, detail: Any? = null) {
        val plugin = webView.plugins["__ui"]
        // Does nothing when no "__ui" plugin is registered.
        plugin?.dispatchEvent(CustomEvent(type, detail = detail))
    }

    companion object
}
