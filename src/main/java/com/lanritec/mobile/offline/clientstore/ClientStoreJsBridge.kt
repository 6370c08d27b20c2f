/*
 * Exposes a ClientStoreWebViewPlugin to JavaScript through two fixed lookup tables. valueProviders
 * maps property names to getters, with setters for busy and lastError, and handlers maps method
 * names to calls on the plugin. Each method handler takes its positional arguments from the list,
 * uses undefined for any that are missing, and passes them on together with the promise, so the
 * plugin itself settles the JavaScript promise. Every handler except the two event-listener ones
 * refuses to run without a promise. Both maps are filled once, when the bridge is constructed, and
 * hold no state besides the consumer reference.
 */
package com.lanritec.mobile.offline.clientstore

import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueConsumer
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

/**
 * The consumer is both the HandlerRegistry's required consumer and the target of every entry
 * below; the anonymous objects read it through this bridge, so they always act on the instance
 * passed to this constructor.
 */
class ClientStoreJsBridge(override val consumer: ClientStoreWebViewPlugin) : HandlerRegistry {

    /**
     * Built as a mutable map but published through the read-only Map type, so callers see a fixed
     * set of four names; ValueConsumer entries can sit in this map only because ValueConsumer is a
     * ValueProvider.
     */
    override val valueProviders: Map<String, ValueProvider> =
        mutableMapOf<String, ValueProvider>().apply {
            // busy and lastError are the two writable properties: accept stores the incoming
            // JavaScript value on the plugin as it is, and getValue returns whatever the plugin
            // currently holds, including values set from the plugin side.
            this["busy"] = object : ValueConsumer {
                override fun accept(arg: JavaScriptValue) { consumer.busy = arg }
                override fun getValue(): JavaScriptValue = consumer.busy
            }
            this["lastError"] = object : ValueConsumer {
                override fun accept(arg: JavaScriptValue) { consumer.lastError = arg }
                override fun getValue(): JavaScriptValue = consumer.lastError
            }
            // Error and Progress are read-only: they implement only ValueProvider, so there is no
            // accept through which JavaScript could write them.
            this["Error"] = object : ValueProvider {
                override fun getValue(): JavaScriptValue = consumer.Error
            }
            this["Progress"] = object : ValueProvider {
                override fun getValue(): JavaScriptValue = consumer.Progress
            }
        }

    // Arguments not passed from JavaScript default to undefined.
    override val handlers: Map<String, ResponseHandler> =
        mutableMapOf<String, ResponseHandler>().apply {
            // The JavaScript name and the plugin method differ here: start calls synchronize, and
            // stop below calls flush; renaming either side means keeping the key strings that
            // JavaScript uses.
            this["start"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    // Fails before touching the plugin when no promise is supplied, so a call
                    // without a promise changes no state; the same guard opens every handler that
                    // passes a promise on.
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.synchronize(promise)
                }
            }
            this["stop"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.flush(promise)
                }
            }
            // Several keys differ from the plugin methods they reach: getItemsStats calls
            // getItemStats, getOfflineStorageCount calls getStorageSize, writeItems calls
            // writeItem, getFileForwardingState calls isRunning, getQueuedActionsCount calls
            // countQueuedActions, listActions calls getActions and runQuery calls executeQuery.
            this["getItemsStats"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getItemStats(promise)
                }
            }
            this["getOfflineStorageCount"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getStorageSize(promise)
                }
            }
            this["getItemUrl"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    // Arguments are positional: a JavaScript call getItemUrl(a) gives a list of
                    // size 1, so getOrElse(0) yields a, and indexes 1 and 2 fall back to
                    // undefined; any arguments beyond index 2 are ignored.
                    consumer.getItemUrl(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(2) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // Handlers that take one argument read only index 0 and drop the rest.
            this["getActionUrl"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getActionUrl(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            this["getItems"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getItems(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // Two arguments are forwarded in order; the plugin receives undefined for whichever
            // trailing ones JavaScript omitted, never a shorter argument list.
            this["getItem"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getItem(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // Same two-argument shape as getItem, but routed to the plugin's writeItem.
            this["writeItems"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.writeItem(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // Three positional arguments, as with getItemUrl and addAction.
            this["deleteItem"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.deleteItem(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(2) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // No arguments are read; anything JavaScript passes is ignored.
            this["clearItems"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.clearItems(promise)
                }
            }
            this["getItemTypes"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getItemTypes(promise)
                }
            }
            this["removeAction"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.removeAction(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // Pairs by name with setFileForwardingState below, but the read goes to the plugin's
            // isRunning.
            this["getFileForwardingState"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.isRunning(promise)
                }
            }
            this["setFileForwardingState"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.setFileForwardingState(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            this["clearActions"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.clearActions(promise)
                }
            }
            this["addAction"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.addAction(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(2) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            this["getQueuedActionsCount"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.countQueuedActions(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            this["listActions"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getActions(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // This handler does no conversion or range check on the limit; it passes the raw
            // JavaScript value to setMaxActionsPerRequest.
            this["setMaxNumberOfActionsPerRequest"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.setMaxActionsPerRequest(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            this["runQuery"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.executeQuery(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(1) { JavaScriptValue.undefinedValue() }, arguments.getOrElse(2) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            this["getCustomTableSizes"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.getCustomTableSizes(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // setReportedTypes reaches the plugin's reportTypes with its first argument only.
            this["setReportedTypes"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    promise ?: throw IllegalStateException("JavaScriptPromise not provided")
                    consumer.reportTypes(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() }, promise)
                }
            }
            // The listener handlers skip the promise guard: they work with a null promise and
            // never pass one on, so the plugin has no promise to settle for these calls.
            this["onAddEventListener"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    consumer.addListener(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() })
                }
            }
            // Receives the first argument in the same form as onAddEventListener, undefined when
            // omitted; how listeners are matched for removal is up to removeListener.
            this["onRemoveEventListener"] = object : ResponseHandler {
                override fun handle(arguments: List<JavaScriptValue>, promise: Resolver?) {
                    consumer.removeListener(arguments.getOrElse(0) { JavaScriptValue.undefinedValue() })
                }
            }
        }
}
