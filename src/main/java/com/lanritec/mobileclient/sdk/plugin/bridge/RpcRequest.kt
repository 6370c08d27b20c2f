/*
 * Serializes a named request and its arguments into a JavaScript map with the keys ctor and args.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

import com.lanritec.mobileclient.sdk.js.JavaScriptValue

interface RpcRequest {

  val ctor: String

  val args: List<Any?>

  fun toRpcMessage(): JavaScriptValue =
      JavaScriptValue(mapOf("ctor" to ctor, "args" to args))
}
