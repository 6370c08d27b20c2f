/*
 * Maps JavaScript method names to handlers that forward each call to the UiWebViewPlugin. The
 * handlers cover refresh start and stop, height updates, action sheets and event-listener
 * registration. Each argument-taking handler uses the first argument when one exists, otherwise an
 * undefined JavaScript value.
 */
package com.lanritec.mobileclient.sdk.bridge

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class RefreshBridge(plugin: UiWebViewPlugin): HandlerRegistry {

    override val consumer = plugin

    override val handlers = mapOf(
        "beginRefreshing" to ResponseHandler { _, _ ->
            consumer.startRefreshing()
        },
        "endRefreshing" to ResponseHandler { _, _ ->
            consumer.stopRefreshing()
        },
        "requestHeight" to ResponseHandler { args, _ ->
            val height = if (args.lastIndex >= 0) args[0] else JavaScriptValue.undefinedValue()
            // A call with no arguments still reaches the plugin, which receives the undefined
            // value.
            consumer.updateHeight(height)
        },
        "showActionSheet" to ResponseHandler { args, resolver ->
            resolver ?: error("JavaScriptPromise not provided")
            val config = if (args.lastIndex >= 0) args[0] else JavaScriptValue.undefinedValue()
            // The resolver is passed so the plugin can settle the JavaScript promise. A call
            // without one throws IllegalStateException before the plugin is reached.
            consumer.showActionSheet(config, resolver)
        },
        "onAddEventListener" to ResponseHandler { args, _ ->
            val eventName = if (args.lastIndex >= 0) args[0] else JavaScriptValue.undefinedValue()
            consumer.addListener(eventName)
        },
        "onRemoveEventListener" to ResponseHandler { args, _ ->
            val eventName = if (args.lastIndex >= 0) args[0] else JavaScriptValue.undefinedValue()
            consumer.removeListener(eventName)
        }
    )

    /**
     * No named values are exposed to JavaScript through this registry.
     */
    override val valueProviders: Map<String, ValueProvider> = emptyMap()
}
