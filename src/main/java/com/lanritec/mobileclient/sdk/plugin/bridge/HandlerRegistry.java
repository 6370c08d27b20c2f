/*
 * Exposes value providers and response handlers, each keyed by a string name, plus a
 * JavaScriptConsumer.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge;

import com.lanritec.mobileclient.sdk.js.JavaScriptConsumer;

import java.util.Map;

public interface HandlerRegistry {
  Map<String, ValueProvider> getValueProviders();

  JavaScriptConsumer getConsumer();

  Map<String, ResponseHandler> getHandlers();
}
