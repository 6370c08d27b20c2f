/*
 * A ValueProvider that can also accept a JavaScriptValue.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge;

import com.lanritec.mobileclient.sdk.js.JavaScriptValue;

public interface ValueConsumer extends ValueProvider {

  void accept(JavaScriptValue jsvalue);
}
