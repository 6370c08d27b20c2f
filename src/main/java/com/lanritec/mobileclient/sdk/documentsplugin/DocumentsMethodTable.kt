/*
 * Maps each bridge method name to a handler that takes positional arguments and forwards them to
 * the plugin method of the same role. Five of the seven handlers need a promise and pass it on;
 * the two listener handlers ignore it. No value providers are offered, and the plugin reaches the
 * bridge through the consumer property.
 */
package com.lanritec.mobileclient.sdk.documentsplugin

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

/**
 * Routes the JavaScript calls of the "documents" plugin by name to [DocumentsWebViewPlugin]; a
 * missing argument is passed on as undefined.
 */
class DocumentsMethodTable(private val plugin: DocumentsWebViewPlugin) : HandlerRegistry {

    /**
     * An out-of-range index gives undefined instead of throwing; for example, "view" called with
     * only a url gets undefined options at index 1.
     */
    private fun List<JavaScriptValue>.arg(index: Int) =
        getOrElse(index) { JavaScriptValue.undefinedValue() }

    /**
     * The throw happens while the arguments are evaluated, before the plugin method runs, so no
     * work starts without a promise to settle.
     */
    private fun Resolver?.required() = this ?: throw IllegalStateException("JavaScriptPromise not provided")

    /**
     * Keys are the method names used from JavaScript; a name with no entry here has no handler.
     */
    override val handlers: Map<String, ResponseHandler> = mapOf(
        "pick" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.pick(args.arg(0), promise.required())
        },
        "view" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.view(args.arg(0), args.arg(1), promise.required())
        },
        "share" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.share(args.arg(0), args.arg(1), promise.required())
        },
        "upload" to object : ResponseHandler {
            // Arguments are, in order: the document, the target url, the form params and the
            // options.
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.upload(args.arg(0), args.arg(1), args.arg(2), args.arg(3), promise.required())
        },
        "close" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.close(args.arg(0), promise.required())
        },
        "onAddEventListener" to object : ResponseHandler {
            // Registering or removing a listener settles nothing, so any promise passed in is
            // dropped.
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.addListener(args.arg(0))
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, promise: Resolver?) =
                consumer.removeListener(args.arg(0))
        }
    )

    /**
     * No named values are exposed to JavaScript by this table.
     */
    override val valueProviders: Map<String, ValueProvider> = emptyMap()

    /**
     * Handlers read the plugin through this getter each time they are called.
     */
    override val consumer: DocumentsWebViewPlugin
        get() = plugin
}
