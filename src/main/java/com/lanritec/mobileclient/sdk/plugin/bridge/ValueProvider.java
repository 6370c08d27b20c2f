/*
 * Supplies a JavaScriptValue on demand through getValue.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge;

import com.lanritec.mobileclient.sdk.js.JavaScriptValue;

public interface ValueProvider {

  JavaScriptValue getValue();
}
