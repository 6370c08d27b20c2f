/*
 * Exposes BarcodePlugin to JavaScript by mapping method names to handlers. A missing first
 * argument becomes undefined, and the value provider map is empty.
 */
package com.lanritec.mobileclient.sdk.barcode

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class BarcodeJsModule(private val plugin: BarcodePlugin) : HandlerRegistry {
    override val consumer: BarcodePlugin
        get() = plugin

    /**
     * scan needs a promise and throws IllegalStateException without one; the listener handlers
     * ignore the promise and pass only the first argument.
     */
    private val methodHandlers = mapOf<String, ResponseHandler>(
        "scan" to ResponseHandler { args, promise ->
            consumer.scan(args.elementAtOrElse(0) { JavaScriptValue.undefinedValue() }, promise
                ?: throw IllegalStateException("JavaScriptPromise not provided"))
        }, "onAddEventListener" to ResponseHandler { args, _ ->
            consumer.addListener(args.elementAtOrElse(0) { JavaScriptValue.undefinedValue() })
        }, "onRemoveEventListener" to ResponseHandler { args, _ ->
            consumer.removeListener(args.elementAtOrElse(0) { JavaScriptValue.undefinedValue() })
        }
    )
    override val handlers: Map<String, ResponseHandler>
        get() = methodHandlers

    private val eventListeners: Map<String, ValueProvider> = mapOf()
    override val valueProviders: Map<String, ValueProvider>
        get() = eventListeners
}
