/*
 * Starts a barcode scan from JavaScript by showing BarcodeFragment over the activity's content.
 * PromiseResultHandler settles the caller's promise from the fragment's callbacks.
 */
package com.lanritec.mobileclient.sdk.barcode

import com.lanritec.mobileclient.sdk.barcode.result.BarcodeResult
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName

@PluginName(name = "barcode")
class BarcodePlugin(webView: PMCWebView) : WebViewPlugin(webView) {
    companion object {
        /**
         * Maps scanner callbacks onto the JavaScript promise: success resolves it, any
         * BarcodeError rejects it.
         */
        private class PromiseResultHandler(private val promise: Resolver) : BarcodeScanner {
            override fun setOptions(result: BarcodeResult) {
                promise.resolve(result.toResult())
            }

            override fun setListener(error: BarcodeError) {
                promise.reject(ErrorEvent(error))
            }
        }
    }

    fun scan(options: JavaScriptValue, promise: Resolver) {
        val barcodeOptions = BarcodeOptions(options.asMap())
        // Any mode other than AUTO is accepted but only logged, and scanning still proceeds.
        if (barcodeOptions.getShutterMode() != BarcodeOptions.ShutterMode.AUTO) {
            Logger.warning("Barcode", "Only shutterMode=auto flag is supported.")
        }

        activity?.let { activity ->
            activity.supportFragmentManager?.let { fragmentManager ->
                val fragment =
                    BarcodeFragment.create(
                        barcodeOptions, PromiseResultHandler(promise)
                    )
                // The tag marks a scan in progress, so a second call is rejected rather than
                // stacking another camera fragment.
                if (fragmentManager.findFragmentByTag("BarcodeFragment") != null) {
                    promise.reject(ErrorEvent("Barcode Scanner already in use!"))
                } else {
                    fragmentManager.beginTransaction().run {
                        // Adding the fragment to android.R.id.content covers the whole activity.
                        // The back stack entry lets the fragment remove itself with popBackStack
                        // and lets the back button cancel the scan.
                        add(android.R.id.content, fragment, "BarcodeFragment")
                        addToBackStack("BarcodeFragment")
                        commit()
                    }
                }
            }
        }
    }
}
