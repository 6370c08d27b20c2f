/*
 * Contract for a plugin's bridge table: named call handlers, named value providers and the plugin
 * they serve.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

import com.lanritec.mobileclient.sdk.js.WebViewPlugin

interface HandlerRegistry {
  val valueProviders: Map<String, ValueProvider>

  val consumer: WebViewPlugin

  val handlers: Map<String, ResponseHandler>
}
