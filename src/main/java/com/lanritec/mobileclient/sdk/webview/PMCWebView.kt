/*
 * A WebView that hosts a page for a WebViewComponent and lets the page open, configure, close and
 * listen to native child components through two JavaScript objects, "__pms" and "__bridge". Child
 * components opened from the page are kept in a map keyed by their hashCode string, which is the
 * handle the page uses in later calls. For window.open, willOpen first queues a WindowOpenRequest.
 * WebChromeClient.onCreateWindow then calls createWebViewComponent, which takes the oldest request
 * and turns it into the new window's view. parentComponent must be set before any page, touch or
 * console callback runs, and destroy tells the page to close before tearing down plugins, the
 * parent component and the coroutine job.
 */
package com.lanritec.mobileclient.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.sdk.BooleanResIds
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.ComponentId
import com.lanritec.mobileclient.sdk.components.ComponentSpec
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.observers.BackgroundEvent
import com.lanritec.mobileclient.sdk.observers.ForegroundEvent
import com.lanritec.mobileclient.sdk.permissions.Permissions
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.plugin.bridge.JavaScriptPluginsProvider
import com.lanritec.mobileclient.sdk.plugin.bridge.JsBridge
import com.lanritec.mobileclient.sdk.plugin.bridge.MessageDecoder
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.utils.color.isAppUri
import com.lanritec.mobileclient.sdk.utils.color.openExternally
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The JavaScript-enabled setting in init triggers this lint warning. As a CoroutineScope, the view
 * runs its coroutines on the main thread under its own job.
 */
@SuppressLint("SetJavaScriptEnabled")
class PMCWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : NestedScrollWebView(context, attrs, defStyle), CoroutineScope {

    /**
     * Exposed to the page as "__bridge". It also supplies the plugin map and sends component
     * events back to the page.
     */
    @VisibleForTesting
    internal val bridge = JsBridge(this)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. It is cancelled only in
     * the destroy callback, which stops configure coroutines still pending.
     */
    private val job = SupervisorJob()

    /**
     * Registered as "__pms" in init.
     */
    private val jsInterface = JSInterface()
    /**
     * Installed as the webViewClient in init. The chrome client also forwards load progress and
     * file-chooser requests to it.
     */
    val pmcWebViewClient = ListenerWebViewClient()

    /**
     * Must be assigned before the page calls into "__pms", before any touch or overscroll, and
     * before console output. Otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var parentComponent: WebViewComponent

    /**
     * Reads the bridge's plugin map on every access. Nothing is cached here.
     */
    val plugins
        get() = bridge.getPlugins()

    /**
     * Coroutines started by configure run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Takes the oldest request queued by willOpen. For example, if willOpen queues A and then B,
     * the first onCreateWindow gets A and the second gets B. Returns null when the queue is empty,
     * or when the created child is not a WebViewComponent.
     */
    fun createWebViewComponent(): WebViewComponent? {
        val componentSpecMessage = jsInterface.pollPendingRequest()

        if (componentSpecMessage == null) {
            Logger.error(TAG, "Cannot create WebViewComponent as ComponentInfo is missing")
            return null
        }

        return parentComponent.createChildComponent(componentSpecMessage) as? WebViewComponent?
    }

    private inner class JSInterface {
        /**
         * Keyed by the decimal string of component.hashCode(), which customOpen also returns to
         * the page.
         */
        private val componentMap = mutableMapOf<String, ViewComponent>()
        /**
         * FIFO queue filled by willOpen and drained by pollPendingRequest.
         */
        private val pendingRequests = LinkedList<WindowOpenRequest>()

        /**
         * Maps window hash to event name to listener. The lambda is kept so removeEventListener
         * can pass the same instance back to the component.
         */
        private val listeners = mutableMapOf<String, MutableMap<String, (Any?) -> Unit>>()

        /**
         * A null hash means the page's own parentComponent. An unknown hash is logged and yields
         * null, so callers do nothing.
         */
        private fun findComponent(hashCode: String?): ViewComponent? {
            if (hashCode == null)
                return parentComponent

            val component = componentMap[hashCode]

            if (component == null)
                Logger.debug(TAG, "ViewComponent with hash= $hashCode not found")

            return component
        }

        /**
         * runBlocking holds the JavaScript thread until the child exists, so its handle can be
         * returned synchronously. Returns null for a null ID or when no component was created.
         */
        @JavascriptInterface
        fun customOpen(componentId: String?, windowHashcode: String?, configuration: String?): String? {
            if (componentId == null) {
                Logger.error(TAG, "Cannot create a ViewComponent with empty ID")
                return null
            }

            return runBlocking {
                val configMap = MessageDecoder.deserialize(configuration).asMap()

                Logger.debug(TAG, "About to open view component with id=$componentId and configuration=$configMap")

                val newComponent = parentComponent.createChildComponent(
                    WindowOpenRequest(
                        windowHashcode,
                        configMap,
                        ComponentId(componentId)
                    )
                )

                // Only FabAction payloads from the child's floating action button reach the
                // parent's onAction; any other payload is just logged.
                newComponent?.addEventListener("fabItemClick") {
                    if (it is ViewComponent.FabAction) {
                        parentComponent.onAction(it)
                    } else Logger.warning(TAG, "Fab clicked in native component with non-FabAction!")
                }

                // The map key and the returned string are the same value. For example, hashCode
                // 12345 is stored under "12345" and "12345" is returned to the page.
                return@runBlocking newComponent?.also { component ->
                    componentMap["${component.hashCode()}"] = component
                }?.hashCode()?.let { "$it" }
            }
        }

        /**
         * JSON that fails to parse, or that is not an object, is dropped without a reply. A null
         * hash starts the parent component with the new configuration.
         */
        @JavascriptInterface
        fun configure(json: String, hashCode: String?) {
            launch {
                val configMap = runCatching { MessageDecoder.deserialize(json) }.getOrNull() ?: return@launch

                if (!configMap.isMap()) return@launch

                findComponent(hashCode)?.start(configMap.asMap())
            }
        }

        /**
         * The entry is removed before onDestroy, so a second close for the same hash only logs.
         */
        @JavascriptInterface
        fun customClose(windowHashcode: String) {
            Logger.debug(TAG, "Close requested for ViewComponent with name= $windowHashcode")

            val component = componentMap.remove(windowHashcode)
            if (component == null)
                Logger.debug(TAG, "ViewComponent with hash= $windowHashcode not found")
            else
                component.onDestroy()
        }

        @JavascriptInterface
        fun focus(hashcode: String?) {
            Logger.debug(TAG, "Focus requested for component with id = ${parentComponent.componentName}, hashCode = $hashcode")
            findComponent(hashcode)?.let {
                it.unregister()
            }
        }

        /**
         * The lambda captures windowHashcode, so each event the component fires comes back to that
         * window as a CustomEvent whose detail is the event data. The entry is stored even when
         * the component is not found.
         */
        @JavascriptInterface
        fun addEventListener(eventName: String, windowHashcode: String) {
            Logger.debug(TAG, "addEventListener($eventName) requested for ViewComponent with hash= $windowHashcode")

            val listener: (Any?) -> Unit = { data: Any? -> bridge.dispatchComponentEvent(windowHashcode, CustomEvent(eventName, detail = data)) }
            listeners.getOrPut(windowHashcode) { mutableMapOf() }[eventName] = listener
            findComponent(windowHashcode)?.addEventListener(eventName, listener)
        }

        /**
         * Does nothing unless a listener for this name and window was stored by addEventListener.
         */
        @JavascriptInterface
        fun removeEventListener(eventName: String, windowHashcode: String) {
            Logger.debug(TAG, "removeEventListener($eventName) requested for ViewComponent with hash= $windowHashcode")

            listeners[windowHashcode]?.let { list ->
                val listener = list.remove(eventName)
                listener?.let {findComponent(windowHashcode)?.removeEventListener(eventName, it)}
            }
        }

        /**
         * App URIs return early with nothing queued. Every other call queues a request for the
         * next onCreateWindow.
         */
        @JavascriptInterface
        fun willOpen(windowName: String?, url: String?, configuration: String?) {

            val uri = url?.let { Uri.parse(it) }
            if(uri != null && uri.isAppUri()) return

            val configMap = MessageDecoder.deserialize(configuration).asMap()

            Logger.debug(TAG, "About to open next webView with windowName=$windowName and configuration=$configMap")

            pendingRequests.add(
                WindowOpenRequest(
                    windowName,
                    configMap
                )
            )

            // Block the calling thread briefly before returning
            runBlocking {
                delay(200)
            }
        }

        /**
         * Returns null instead of throwing when the queue is empty.
         */
        fun pollPendingRequest(): WindowOpenRequest? {
            return if (pendingRequests.isNotEmpty()) pendingRequests.removeFirst() else null
        }
    }

    /**
     * A ComponentSpec built from page input. The label is the window name or handle, the props are
     * the decoded configuration, and the type defaults to "webView" unless customOpen passes the
     * page's component ID.
     */
    private class WindowOpenRequest(
        private val id: String?,
        private val configuration: Map<String, Any?>,
        private val type: ComponentId = ComponentId("webView")
    ) : ComponentSpec {
        override fun getLabel(): String? {
            return id
        }

        override fun getProps(): Map<String, Any?> {
            return configuration
        }

        override fun getType(): ComponentId {
            return type
        }

        /**
         * Value equality over label, props and type, matching hashCode.
         */
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other !is WindowOpenRequest -> false
                getLabel() != other.getLabel() -> false
                getProps() != other.getProps() -> false
                getType() != other.getType() -> false
                else -> true
            }
        }

        /**
         * Combines the three fields with the usual factor 31, counting a null label as 0.
         */
        override fun hashCode(): Int {
            var result = getLabel()?.hashCode() ?: 0
            result = 31 * result + getProps().hashCode()
            result = 31 * result + getType().hashCode()
            return result
        }

        override fun toString(): String {
            return "WindowOpenRequest(id=${getLabel()}, configuration=${getProps()}, type=${getType()})"
        }
    }

    /**
     * Multiple-window support, together with letting JavaScript open windows automatically, is
     * what routes window.open to onCreateWindow below.
     */
    init {
        settings.setSupportMultipleWindows(true)
        settings.javaScriptEnabled = true
        settings.minimumFontSize = 1
        settings.minimumLogicalFontSize = 1
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.userAgentString = PegaCoreHolder.pegaCore.fullUserAgent
        setBackgroundColor(ContextCompat.getColor(context, BooleanResIds.RES_BOOL_ID))
        webChromeClient = object : WebChromeClient() {
            // createWebViewComponent runs even when there is no transport, so a queued request is
            // used up either way. Without a queued request, a bare WebView is created that loads
            // nothing itself and hands every navigation to openExternally. The message is always
            // sent and true is always returned.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {

                val transport = resultMsg?.obj as? WebView.WebViewTransport

                val component = createWebViewComponent()
                if (transport != null) {
                    val newView = if (component != null) {
                        Logger.debug(TAG, "New webView component with id=${component.componentName} created.")
                        component.webView
                    } else {
                        Logger.debug(TAG, "Create new window without 'window.open' call")
                        WebView(context).apply {
                            webViewClient = object : WebViewClient() {

                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    request?.url.openExternally()
                                    return true
                                }

                                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                    if (url != null) Uri.parse(url).openExternally()
                                    return true
                                }
                            }
                        }
                    }

                    transport.webView = newView
                }

                resultMsg?.sendToTarget()

                return true
            }

            // Destroys this whole view, whatever window is passed in.
            override fun onCloseWindow(window: WebView?) {
                this@PMCWebView.destroy()
                super.onCloseWindow(window)
            }

            // Allowed only if every location permission was granted. The last argument, false,
            // means the answer is not remembered, so the next request asks again.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {
                Permissions.requestForAsync(Permissions.getLocationPermissions(), context) {
                    if (it.granted.containsAll(Permissions.getLocationPermissions().toList())) {
                        callback.invoke(origin, true, false)
                    } else {
                        callback.invoke(origin, false, false)
                    }
                }
            }

            // Progress goes to pmcWebViewClient's listeners before the default handling.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                pmcWebViewClient.notifyProgress(view, newProgress)
                super.onProgressChanged(view, newProgress)
            }

            // Returning true tells WebView the app handles the dialog, so WebViewDialogs is left
            // to confirm or cancel the result. The same holds for prompt and confirm below.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                WebViewDialogs.showAlert(message, result, context)
                return true
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                WebViewDialogs.showPrompt(message, defaultValue, result, context)
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                WebViewDialogs.showConfirm(message, result, context)
                return true
            }

            // Logged under "JS-" plus the component name, or "JS-Console" when the name is null.
            // Returning true stops WebView's own console logging.
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                val name = parentComponent.componentName ?: "Console"
                Logger.logConsole("JS-$name", message)
                return true
            }

            // The return value tells WebView whether the chooser was taken over, in which case
            // filePathCallback must later be answered.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                return pmcWebViewClient.handleFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }

        // Listeners are added before the client is installed, so they see the first page events.
        pmcWebViewClient.addListener(DefaultWebViewListener(PegaCoreHolder.pegaCore))

        webViewClient = pmcWebViewClient

        // The provider is set before the bridge is exposed to the page.
        bridge.provider = JavaScriptPluginsProvider.create(this)

        // These are the global names the page's JavaScript calls.
        addJavascriptInterface(jsInterface, "__pms")
        addJavascriptInterface(bridge, "__bridge")

        // App background and foreground are passed to the view as window visibility changes.
        EventBus.subscribe(BackgroundEvent::class.java, this::handleBackgroundEvent)
        EventBus.subscribe(ForegroundEvent::class.java, this::handleForegroundEvent)
    }

    private fun handleBackgroundEvent(event: BackgroundEvent) {
        onWindowVisibilityChanged(INVISIBLE)
    }

    private fun handleForegroundEvent(event: ForegroundEvent) {
        onWindowVisibilityChanged(VISIBLE)
    }

    /**
     * Teardown runs in the evaluateJavascript callback, so it happens only after the page has
     * handled "close". The order is: plugins are deallocated, the parent closes, the job is
     * cancelled, and WebView is destroyed last. Unsubscribing below happens right away, before
     * that callback.
     */
    override fun destroy() {
        Logger.debug(TAG, "Destroy method invoked, dispatching close event")
        evaluateJavascript("window.dispatchEvent(new Event(\"close\"));") {
            Logger.debug(TAG, "Close event dispatched, destroying the WebView")

            bridge.getPlugins().forEach {
                it.value.deallocate()
            }

            parentComponent.closeBase()
            job.cancel()
            super.destroy()
        }

        EventBus.unsubscribe(BackgroundEvent::class.java, ::handleBackgroundEvent)
        EventBus.unsubscribe(ForegroundEvent::class.java, ::handleForegroundEvent)
    }

    /**
     * Pull-to-refresh is on only when vertical scrolling hits its limit and the page has loaded.
     */
    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        parentComponent.swipeRefreshLayout.isEnabled = clampedY && parentComponent.pageLoaded
    }

    /**
     * Each new touch turns pull-to-refresh off again, so it is enabled only when an overscroll in
     * that gesture turns it back on.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
            parentComponent.swipeRefreshLayout.isEnabled = false
        }

        return super.onTouchEvent(event)
    }

    /**
     * When true, reload asks the page to run location.reload(true). When false, it uses WebView's
     * native reload.
     */
    var useJsReload = true

    override fun reload() {
        if (useJsReload)
            evaluateJavascript("window.location.reload(true);", null)
        else
            super.reload()
    }

    companion object {
        private const val TAG = "PMCWebView"
    }
}
