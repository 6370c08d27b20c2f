/*
 * Exposes the layout plugin's actions to page JavaScript as a table from call name to handler.
 * Each ResponseHandler unpacks the call's arguments and forwards them to the matching
 * LayoutWebViewPlugin method, which does the work; for the stack-size query, the plugin resolves
 * the promise later. The table is built once per bridge, and handlers returns that same map each
 * time. valueProviders is always empty.
 */
package com.lanritec.mobileclient.web.layout

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class LayoutBridge(private val plugin: LayoutWebViewPlugin) : HandlerRegistry {

    override val consumer: LayoutWebViewPlugin get() = plugin

    private val responseHandlers: Map<String, ResponseHandler> = mapOf(
        "selectNavigationItem" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // A missing first argument becomes an undefined value rather than an index error,
                // so the plugin method decides how to handle an absent item.
                val navItem = args.getOrElse(0) { JavaScriptValue.undefinedValue() }
                plugin.selectNavigationItem(navItem)
            }
        },
        "selectLastVisitedNavigationItem" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                plugin.selectLastVisitedNavigationItem()
            }
        },
        "getCurrentNavigationItemStackSize" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Only this handler needs a promise. A call without one fails here with
                // IllegalStateException and never reaches the plugin.
                val resolver = checkNotNull(promise) { "JavaScriptPromise not provided" }
                plugin.getCurrentNavigationItemStackSize(resolver)
            }
        },
        "onAddEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                val navItem = args.getOrElse(0) { JavaScriptValue.undefinedValue() }
                plugin.addListener(navItem)
            }
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                val navItem = args.getOrElse(0) { JavaScriptValue.undefinedValue() }
                plugin.removeListener(navItem)
            }
        }
    )

    private val asyncHandlers: Map<String, ValueProvider> = mapOf()

    override val handlers: Map<String, ResponseHandler>
        get() = responseHandlers

    override val valueProviders: Map<String, ValueProvider>
        get() = asyncHandlers
}
