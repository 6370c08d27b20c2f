/*
 * Exposes the notifications plugin to JavaScript by mapping bridge method names to handlers that
 * forward their arguments to the plugin. Four handlers (schedule, getScheduled, unschedule,
 * unscheduleAll) require a promise resolver and pass it on to the plugin. The two listener
 * handlers ignore the resolver. A missing argument is replaced with undefined rather than causing
 * an index error. No values are offered to JavaScript, because the value-provider map is empty.
 */
package com.lanritec.mobileclient.lib.notifications

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

internal class NotificationsModule(plugin: NotificationsPlugin) : HandlerRegistry {
    /**
     * Keys are the names JavaScript calls. Each handler reads the consumer property, which is
     * initialized after this map. That is fine because it is only read when a handler runs, not
     * while the map is being built.
     */
    override val handlers: Map<String, ResponseHandler> = mapOf(
        "schedule" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, resolver: Resolver?) {
                // Throws IllegalStateException when no resolver is supplied, so a promise-style
                // call fails before the plugin is reached.
                resolver ?: error("JavaScriptPromise not provided")
                // The first argument is forwarded as is, or undefined when JavaScript passed none.
                consumer.scheduleLocal(args.getOrUndefined(0), resolver)
            }
        },
        "getScheduled" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, resolver: Resolver?) {
                resolver ?: error("JavaScriptPromise not provided")
                consumer.getScheduledNotifications(resolver)
            }
        },
        "unschedule" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, resolver: Resolver?) {
                resolver ?: error("JavaScriptPromise not provided")
                consumer.cancelLocal(args.getOrUndefined(0), resolver)
            }
        },
        "unscheduleAll" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, resolver: Resolver?) {
                resolver ?: error("JavaScriptPromise not provided")
                consumer.cancelAllLocal(resolver)
            }
        },
        "onAddEventListener" to object : ResponseHandler {
            // Unlike the promise handlers, this one accepts a null resolver, and nothing is
            // resolved.
            override fun handle(args: List<JavaScriptValue>, resolver: Resolver?) {
                consumer.addListener(args.getOrUndefined(0))
            }
        },
        "onRemoveEventListener" to object : ResponseHandler {
            override fun handle(args: List<JavaScriptValue>, resolver: Resolver?) {
                consumer.removeListener(args.getOrUndefined(0))
            }
        }
    )

    override val valueProviders: Map<String, ValueProvider> = emptyMap()

    /**
     * The plugin given to the constructor, read by every handler on each call.
     */
    override val consumer: NotificationsPlugin = plugin
}

/**
 * The argument at [index], or undefined when JavaScript passed fewer arguments.
 */
private fun List<JavaScriptValue>.getOrUndefined(index: Int): JavaScriptValue =
    getOrElse(index) { JavaScriptValue.undefinedValue() }
