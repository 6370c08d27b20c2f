/*
 * Routes named calls from web JavaScript to the matching methods of LocationRecorderWebViewPlugin.
 * Each handler reads positional arguments from the list and uses JavaScriptValue.undefinedValue()
 * for any index the caller left out, so the plugin always gets its full argument count. The
 * recorder operations pass the Resolver to the plugin to settle, and they throw
 * IllegalStateException when no Resolver is given. The two event-listener handlers ignore the
 * Resolver. No value providers are exposed.
 */
package com.lanritec.mobileclient.web.locationrecorder

import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

class LocationRecorderWebBridge(val plugin: LocationRecorderWebViewPlugin) : HandlerRegistry {
    /**
     * Returns the same plugin that the handlers call, so the registry and its handlers always
     * refer to one object.
     */
    override val consumer: LocationRecorderWebViewPlugin get() = plugin

    /**
     * The map is built once for each bridge. A call is matched only when its name equals a key
     * exactly, including case.
     */
    override val handlers: Map<String, ResponseHandler> = mapOf(
        "create" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Takes three positional arguments. For example, a call with one argument passes
                // undefined as the second and third, and the plugin decides how to treat them.
                if (promise != null) plugin.createRecorder(
                    args.getOrElse(0) { JavaScriptValue.undefinedValue() },
                    args.getOrElse(1) { JavaScriptValue.undefinedValue() },
                    args.getOrElse(2) { JavaScriptValue.undefinedValue() },
                    promise
                )
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "get" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // An empty argument list still reaches the plugin, with undefined as the recorder
                // argument.
                if (promise != null) plugin.getRecorder(args.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "getAll" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Ignores every argument and only needs the Resolver.
                if (promise != null) plugin.getAllRecorders(promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "start" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Only the first argument is read, and any extra arguments are dropped. The same
                // holds for stop, pause, resume and remove below.
                if (promise != null) plugin.startRecorder(args.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "stop" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                if (promise != null) plugin.stopRecorder(args.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "pause" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                if (promise != null) plugin.pauseRecorder(args.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "resume" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                if (promise != null) plugin.resumeRecorder(args.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "remove" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                if (promise != null) plugin.removeRecorder(args.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "setAttributes" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Takes two positional arguments, and each missing one becomes undefined.
                if (promise != null) plugin.setAttributes(
                    args.getOrElse(0) { JavaScriptValue.undefinedValue() },
                    args.getOrElse(1) { JavaScriptValue.undefinedValue() },
                    promise
                )
                else throw IllegalStateException("JavaScriptPromise not provided")
            }
        },
        "onAddEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // There is no Resolver check and nothing is resolved here, so this runs even when
                // the Resolver is null.
                plugin.addListener(args.getOrElse(0) { JavaScriptValue.undefinedValue() })
            }
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) {
                // Like onAddEventListener, this ignores the Resolver and forwards only the first
                // argument.
                plugin.removeListener(args.getOrElse(0) { JavaScriptValue.undefinedValue() })
            }
        },
    )

    /**
     * An empty map, so this registry supplies no value providers.
     */
    override val valueProviders: Map<String, ValueProvider> = emptyMap()
}
