/*
 * Exposes SearchPlugin to the JavaScript bridge as a HandlerRegistry. Method names map to
 * ResponseHandlers that forward the first JS argument to the plugin, which the handlers reach
 * through the consumer getter. The single property, recentlyOpened, maps to a ValueConsumer that
 * reads and writes the plugin's property. A missing first argument is passed on as the undefined
 * JS value.
 */
package com.lanritec.mobileclient.web.search

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueConsumer
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class SearchBridgeProvider (
    private val plugin: SearchPlugin
): HandlerRegistry {
    private val methodHandlers: Map<String, ResponseHandler> = mapOf(
        "show" to object : ResponseHandler {
            override fun handle(args: (List<JavaScriptValue>), promise: Resolver?) {
                // show settles its result later through the promise, so a call without one fails
                // immediately with IllegalStateException.
                promise ?: throw IllegalStateException("JavaScriptPromise not provided")

                // For example, a JS call with no arguments hands JavaScriptValue.undefinedValue()
                // to show.
                args.getOrElse(0) { JavaScriptValue.undefinedValue() }.let {
                    consumer.show(it, promise)
                }
            }
        },
        "onAddEventListener" to object : ResponseHandler {
            override fun handle(args: (List<JavaScriptValue>), promise: Resolver?) {
                args.getOrElse(0) { JavaScriptValue.undefinedValue() }.let {
                    consumer.addListener(it)
                }
            }
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(args: (List<JavaScriptValue>), promise: Resolver?) {
                args.getOrElse(0) { JavaScriptValue.undefinedValue() }.let {
                    consumer.removeListener(it)
                }
            }
        }
    )

    private val propertyHandlers: Map<String, ValueProvider> = mapOf(
        "recentlyOpened" to object : ValueConsumer {
            override fun getValue(): JavaScriptValue = consumer.recentlyOpened

            // Assigning goes through SearchPlugin's observable setter, which also rebuilds the
            // recent results in RecentSearchIndex.
            override fun accept(value: JavaScriptValue) {
                    consumer.recentlyOpened = value
                }
        }
    )

    /**
     * Each getter returns the same map built at construction, so the handler set is fixed for the
     * provider's lifetime.
     */
    override val handlers: Map<String, ResponseHandler>
        get() = methodHandlers

    override val valueProviders: Map<String, ValueProvider>
        get() = propertyHandlers

    override val consumer: SearchPlugin
        get() = plugin
}
