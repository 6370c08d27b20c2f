/*
 * Exposes AnalyticsPlugin to JavaScript by mapping call names to handlers. Every handler forwards
 * to consumer, which always returns the wrapped plugin, and no value providers are offered.
 */
package com.lanritec.mobileclient.sdk

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class AnalyticsBridge(private val plugin: AnalyticsPlugin) : HandlerRegistry {
    override val handlers: Map<String, ResponseHandler> = mapOf(
        "send" to object : ResponseHandler {
            // A null promise throws IllegalStateException. Otherwise, resolving the promise is
            // left entirely to sendEvents.
            override fun handle(
                args: List<JavaScriptValue>,
                promise: Resolver?
            ) {
                (promise ?: throw IllegalStateException("JavaScriptPromise not provided"))
                    .let { promise ->
                        consumer.sendEvents(promise)
                    }
            }
        },
        "onAddEventListener" to object : ResponseHandler {
            // The promise is ignored here and in onRemoveEventListener. A missing first argument
            // is passed on as JavaScriptValue.NULL instead of failing.
            override fun handle(
                args: List<JavaScriptValue>,
                promise: Resolver?
            ) = consumer.addListener(
                args.getOrElse(0) { JavaScriptValue.NULL }
            )
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(
                args: List<JavaScriptValue>,
                promise: Resolver?
            ) = consumer.removeListener(
                args.getOrElse(0) { JavaScriptValue.NULL }
            )
        }
    )

    override val valueProviders: Map<String, ValueProvider> = mapOf()

    override val consumer: AnalyticsPlugin
        get() = plugin
}
