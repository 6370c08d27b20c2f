/*
 * Gives JavaScript-facing plugins a shared base that keeps a per-event-type listener count and
 * forwards events to the bridge only while that count is above zero. Properties that delegate to
 * an ObservableValue push every write to JavaScript under this plugin's name. The bridge, activity
 * and web view are all held through Boxing.of delegates. Construction throws when the web view's
 * context is not an AppCompatActivity.
 */
package com.lanritec.mobileclient.sdk.js

import androidx.appcompat.app.AppCompatActivity
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.Boxing
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName
import kotlin.reflect.KProperty

/**
 * Base class for plugins that are exposed to JavaScript running in a [PMCWebView].
 */
abstract class WebViewPlugin(
    webViewStrongRef: PMCWebView
) {
    /**
     * Resolved once from the runtime subclass, so every bridge call this plugin makes uses the
     * same name.
     */
    private val pluginName = resolvePluginName(javaClass)
    private val bridge by Boxing.of(webViewStrongRef.bridge)

    // Prefers the name given by the annotation, falling back to the class's simple name
    private fun <T> resolvePluginName(c: Class<T>) =
        c.getAnnotation(PluginName::class.java)?.name
            ?: c.simpleName

    /**
     * Keyed by event type string; an absent key and a count of zero both mean there are no
     * listeners.
     */
    private val eventCounts = mutableMapOf<String, Int>()

    val activity: AppCompatActivity? by Boxing.of(findActivity(webViewStrongRef))
    val webView: PMCWebView? by Boxing.of(webViewStrongRef)

    /**
     * This runs while the activity property is initialized, so a web view hosted in any other
     * context makes plugin construction throw.
     */
    private fun findActivity(view: PMCWebView): AppCompatActivity {
        return view.context.let {
            it as? AppCompatActivity ?: throw RuntimeException("Only AppCompatActivity instances are allowed")
        }
    }

    open fun onInitialized() {
    }

    open fun getMethods(): List<Resolvable> = emptyList()

    open fun addListener(type: JavaScriptValue) {
        // Each add increments by one, so two adds of "scan" need two removes before
        // hasListeners("scan") turns false.
        val count: Int = eventCounts[type.asString()] ?: 0
        eventCounts[type.asString()] = count + 1
    }

    open fun removeListener(type: JavaScriptValue) {
        val count: Int = eventCounts[type.asString()] ?: 0
        // Clamped so that a remove with no matching add leaves the count at 0 rather than -1.
        eventCounts[type.asString()] = (count - 1).coerceAtLeast(0)
    }

    open fun deallocate() {
        Logger.debug("WebViewPlugin", "Deallocating $pluginName")
    }

    fun dispatchEvent(event: Event) {
        // Events with no listener are dropped here; nothing is queued for later listeners.
        val shouldDispatchEvent = hasListeners(event.name)
        if (shouldDispatchEvent) {
            bridge?.dispatchPluginEvent(pluginName, event)
        }
    }

    fun hasListeners(eventName: String): Boolean {
        val count: Int? = eventCounts[eventName]
        return count != null && count > 0
    }

    /**
     * Lets an ObservableValue back a `by` property in a subclass; reads return the stored value
     * without touching the bridge.
     */
    operator fun ObservableValue.getValue(thisRef: WebViewPlugin, property: KProperty<*>): JavaScriptValue {
        return value
    }

    // Stores the new value and pushes it to the JavaScript side
    operator fun ObservableValue.setValue(thisRef: WebViewPlugin, property: KProperty<*>, newValue: JavaScriptValue) {
        value = newValue
        // JavaScript receives the Kotlin property name, so renaming the property changes the key
        // JavaScript sees.
        bridge?.updateProperty(pluginName, property.name, newValue)
    }
}
