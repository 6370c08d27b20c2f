/*
 * Exposes the network status plugin to the JavaScript bridge as named handlers and values.
 * Event-listener registration calls are forwarded to the plugin. onLine can be read and written,
 * while offlineGracePeriod can only be read.
 */
package com.lanritec.mobileclient.sdk.network

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueConsumer
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

internal class NetworkStatusHandler(private val plugin: NetworkStatusPlugin) : HandlerRegistry {
    override val consumer: NetworkStatusPlugin
        get() = plugin

    override val handlers = mapOf(
        "onAddEventListener" to ResponseHandler { args, _ ->
            val value = if (args.lastIndex >= 0) args[0] else JavaScriptValue.NULL
            consumer.addListener(value)
        },
        "onRemoveEventListener" to ResponseHandler { args, _ ->
            val value = if (args.lastIndex >= 0) args[0] else JavaScriptValue.NULL
            consumer.removeListener(value)
        }
    )

    override val valueProviders: Map<String, ValueProvider> = mapOf(
        "onLine" to object : ValueConsumer {
            override fun getValue(): JavaScriptValue =
                consumer.onLine

            override fun accept(value: JavaScriptValue) {
                consumer.onLine = value
            }
        },
        "offlineGracePeriod" to object : ValueProvider {
            override fun getValue(): JavaScriptValue =
                consumer.offlineGracePeriod
        }
    )
}
