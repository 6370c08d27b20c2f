/*
 * Routes bridge calls for the device plugin to its DeviceWebViewPlugin consumer. The four property
 * names resolve through value providers that read the plugin's current value each time they are
 * asked. The three method names map to handlers that call the plugin's back navigation and
 * listener methods.
 */
package com.lanritec.mobileclient.sdk.webview

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.ResponseHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.ValueProvider

internal class DeviceWebViewPluginDispatcher(
    override val consumer: DeviceWebViewPlugin
) : HandlerRegistry {
    override val valueProviders: Map<String, ValueProvider> =
        mapOf(
            "systemName" to ValueProvider { consumer.systemName },
            "systemVersion" to ValueProvider { consumer.systemVersion },
            "model" to ValueProvider { consumer.model },
            "identifier" to ValueProvider { consumer.identifier }
        )

    /**
     * Every handler ignores its second parameter. A missing first argument becomes the undefined
     * JavaScript value instead of failing on the index.
     */
    override val handlers: Map<String, ResponseHandler> =
        mapOf(
            "goBack" to
                ResponseHandler { _, _ ->
                    consumer.goBack()
                },
            "onAddEventListener" to
                ResponseHandler { args, _ ->
                    consumer.addListener(args.getOrElse(0) { JavaScriptValue.undefinedValue() })
                },
            "onRemoveEventListener" to
                ResponseHandler { args, _ ->
                    consumer.removeListener(args.getOrElse(0) { JavaScriptValue.undefinedValue() })
                }
        )
}
