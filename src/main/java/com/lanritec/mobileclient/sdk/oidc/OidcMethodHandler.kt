/*
 * Maps JavaScript method names to calls on the authentication plugin. invalidate logs out and
 * needs a promise resolver, while the two listener calls forward their first argument. No values
 * are exposed, and the plugin itself serves as the consumer.
 */
package com.lanritec.mobileclient.sdk.oidc

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

/**
 * Receives calls from JavaScript and delegates them to the corresponding function in [plugin].
 */
internal class OidcMethodHandler(private val plugin: AuthenticationPlugin) : HandlerRegistry {
    /**
     * If invalidate arrives without a resolver, it throws IllegalStateException instead of logging
     * out.
     */
    override val handlers = mapOf<String, ResponseHandler>(
        "invalidate" to ResponseHandler { _, resolver -> plugin.logout(resolver ?: throw IllegalStateException("JavaScriptPromise not provided")) },
        "onAddEventListener" to ResponseHandler { args, _ -> plugin.addListener(args.getOrElse(0) { JavaScriptValue.undefinedValue() }) },
        "onRemoveEventListener" to ResponseHandler { args, _ -> plugin.removeListener(args.getOrElse(0) { JavaScriptValue.undefinedValue() }) }
    )
    override val valueProviders = mapOf<String, ValueProvider>()
    override val consumer get() = plugin
}
