/*
 * Receives calls and property writes from JavaScript, decodes their argument strings and handles
 * them on a dedicated HandlerThread, which looks up the plugin in provider.bridges. Results,
 * events and property updates go the other way: they are serialized, escaped and run as window.pms
 * scripts posted to the web view's thread. Failures are logged and then either reject the caller's
 * promise, when a call id is present, or are printed to the browser console. provider must be
 * assigned before init, call or set runs.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

import android.os.Handler
import android.os.HandlerThread
import android.webkit.JavascriptInterface
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.Event
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import java.io.IOException

internal class JsBridge(private val webView: PMCWebView) {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var provider: JavaScriptPluginsProvider;

    companion object {
        private const val TAG = "Bridge"
    }

    private val handler: Handler

    init {
        // All inbound work runs one task at a time on this looper, off the UI thread, in the order
        // it was posted.
        val thread = HandlerThread("bridgeThread").apply {
            start()
        }
        handler = Handler(thread.looper)
    }

    private fun dispatch(invocation: MethodCall) {
        // A callId of 0 means JavaScript expects no result, so errors go to the console instead of
        // rejecting a promise.
        val cb = if (invocation.callId != 0L) BridgeCallback(this, invocation.callId) else null
        val plugin = provider.bridges[invocation.name]
            ?: return reportError("${invocation.name} plugin not found", cb)
        val method = plugin.handlers[invocation.method]
            ?: return reportError("Method ${invocation.method} in ${invocation.name} plugin not found", cb)
        val arguments = invocation.args.map { JavaScriptValue.CREATOR.fromAny(it) }
        try {
            method.handle(arguments, cb)
        } catch (e: Exception) {
            reportError("Failed to invoke ${invocation.name}.${invocation.method} method", cb, e)
        }
    }


    private fun reportError(
        message: String,
        resolver: Resolver? = null,
        error: Throwable? = null,
    ) {
        // Only the message reaches JavaScript; the throwable goes to the log alone.
        val errorEvent = ErrorEvent(message);
        if (error != null) {
            Logger.error(TAG, message, error)
        } else {
            Logger.error(TAG, message)
        }
        if (resolver != null) {
            resolver.reject(errorEvent)
        } else {
            // evaluateJavascript must run on the web view's thread, hence the post.
            webView.post {
                webView.evaluateJavascript("console.error(\"${errorEvent.message.toString().escapeJsString()}\")", null)
            }
        }
    }

    private fun applyProperty(access: PropertyAccess) {
        val plugin = provider.bridges[access.name]
            ?: return reportError("${access.name} plugin not found")
        val valueProvider = plugin.valueProviders[access.property]
            ?: return reportError("Property ${access.property} in ${access.name} plugin not found")
        if (valueProvider is ValueConsumer) {
            // Only the first argument is used; with no arguments the property receives JavaScript
            // undefined.
            val value = access.args.firstOrNull()?.let { arg -> JavaScriptValue.CREATOR.fromAny(arg) }
            valueProvider.accept(value ?: JavaScriptValue.CREATOR.undefinedValue())
        } else {
            reportError("Property ${access.property} in ${access.name} plugin is not mutable")
        }
    }


    @JavascriptInterface
    fun call(callId: Long, clz: String, method: String, data: String) {
        // JavascriptInterface methods run on a WebView background thread; posting moves decoding
        // and dispatch onto bridgeThread.
        handler.post {
            val args = try {
                MessageDecoder.deserialize(data).asList()
            } catch (e: Exception) {
                // A decode failure still rejects the caller's promise when callId is non-zero.
                val cb = if (callId != 0L) BridgeCallback(this, callId) else null
                return@post reportError("Failed to decode arguments for $clz.$method", cb, e)
            }
            val invocation = MethodCall(clz, args, callId, method)
            dispatch(invocation)
        }
    }

    fun dispatchComponentEvent(componentHash: String, event: Event) {
        // Serialization happens on the calling thread, and only evaluation is posted.
        val params = MessageDecoder.serialize(event.toJsValue())
        webView.post {
            webView.evaluateJavascript(
                "window.pms.__dispatchComponentEvent(\"$componentHash\", \"${params.escapeJsString()}\")",
                null,
            )
        }
    }

    fun dispatchPluginEvent(pluginName: String, event: Event) {
        val params = MessageDecoder.serialize(event.toJsValue())
        webView.post {
            webView.evaluateJavascript(
                "window.pms.plugins.__dispatchEvent(\"${pluginName.replaceFirstChar(Char::lowercaseChar)}\", \"${params.escapeJsString()}\")",
                null,
            )
        }
    }

    /**
     * Exposes the plugin instance that each bridge entry holds as its consumer, keyed by plugin
     * name.
     */
    fun getPlugins(): Map<String, WebViewPlugin> =
        provider.bridges.mapValues { it.value.consumer }

    @JavascriptInterface
    @Throws(IOException::class)
    fun init(): String {
        // The script is built synchronously and returned; onInitialized runs later on
        // bridgeThread, behind any calls already queued there.
        val script = provider.composeScript(webView.context)
        handler.post {
            getPlugins().values.forEach(WebViewPlugin::onInitialized)
        }
        return script;
    }

    fun settlePromise(promiseId: Long, resolved: Boolean, data: JavaScriptValue) {
        val params = MessageDecoder.serialize(data)
        // resolved is written into the script literally as true or false, next to the numeric
        // promiseId.
        webView.post {
            webView.evaluateJavascript(
                "window.pms.plugins.__settlePromise($promiseId, $resolved, \"${params.escapeJsString()}\")",
                null,
            )
        }
    }

    fun updateProperty(pluginName: String, propertyName: String, value: JavaScriptValue) {
        val params = MessageDecoder.serialize(value)
        // For plugin "Camera" and property "zoom" the key is "Camera-zoom"; unlike event dispatch,
        // the name is not lowercased.
        val key = "$pluginName-$propertyName"
        webView.post {
            webView.evaluateJavascript(
                "window.pms.plugins.__updateProperty(\"$key\", \"${params.escapeJsString()}\")",
                null,
            )
        }
    }

    @JavascriptInterface
    fun set(
        clz: String,
        property: String,
        data: String,
    ) {
        // set carries no call id, so every failure here is reported only to the console.
        handler.post {
            try {
                val args = MessageDecoder.deserialize(data).asList()
                applyProperty(PropertyAccess(clz, args, property))
            } catch (e: Exception) {
                reportError("Failed to set property $property in $clz plugin", null, e)
            }
        }
    }
}
