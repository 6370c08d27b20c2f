/*
 * Exposes ApplicationWebViewPlugin to JavaScript through two name-keyed tables. Function names
 * such as openUrl and the add and remove listener calls go to ResponseHandlers, which forward
 * their first argument to the plugin. Property names go to ValueProviders, which read the plugin's
 * current observable value each time they are asked. The HandlerRegistry overrides simply return
 * these fixed maps, so the set of names never changes after construction.
 */
package com.lanritec.mobileclient.sdk.webview

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class ApplicationJavaScriptBridge(override val consumer: ApplicationWebViewPlugin) :
    HandlerRegistry {

    private val functionHandlers: Map<String, ResponseHandler> = mapOf(
        "openUrl" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // openUrl settles its outcome through the promise, so a call that arrives without
                // one fails at once.
                if (promise == null) throw IllegalStateException("JavaScriptPromise not provided")

                // With no arguments the plugin receives UNDEFINED. Any arguments after the first
                // are ignored.
                val urlValue = if (args.isNullOrEmpty()) JavaScriptValue.UNDEFINED else args[0]

                consumer.openApplication(urlValue, promise)
            }
        },
        "onAddEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Listener calls return nothing to JavaScript, so the promise is not used here.
                val listener = if (args.isNullOrEmpty()) JavaScriptValue.UNDEFINED else args[0]

                consumer.addListener(listener)
            }
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                val listener = if (args.isNullOrEmpty()) JavaScriptValue.UNDEFINED else args[0]

                consumer.removeListener(listener)
            }
        }
    )

    private val propertyHandlers: Map<String, ValueProvider> = mapOf(
        "logLevel" to object : ValueProvider {
            // The value is read from the plugin at call time, not copied when the map is built.
            override fun getValue(): JavaScriptValue {
                return consumer.logLevel
            }
        },
        "version" to object : ValueProvider {
            override fun getValue(): JavaScriptValue {
                return consumer.version
            }
        },
        "buildVersion" to object : ValueProvider {
            override fun getValue(): JavaScriptValue {
                return consumer.buildVersion
            }
        },
        "appAlias" to object : ValueProvider {
            override fun getValue(): JavaScriptValue {
                return consumer.appAlias
            }
        }
    )

    override val handlers: Map<String, ResponseHandler>
        get() = functionHandlers

    override val valueProviders: Map<String, ValueProvider>
        get() = propertyHandlers
}
