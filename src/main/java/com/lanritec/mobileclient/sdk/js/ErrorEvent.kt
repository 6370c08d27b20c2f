/*
 * RPC request for a JavaScript Error built from a message or an exception. Only the message is
 * sent as an argument, while toJsValue adds the error name to the converted map.
 */
package com.lanritec.mobileclient.sdk.js

import com.lanritec.mobileclient.sdk.plugin.bridge.RpcRequest

class ErrorEvent(
	private val name: String,
	val message: String
) : RpcRequest {

	constructor(message: String): this("Error", message)

	constructor(e: Exception): this("Error", e)

	/**
	 * Exceptions without a message fall back to their class's simple name.
	 */
	constructor(name: String, e: Exception): this(name, e.message ?: e::class.java.simpleName)

	override val ctor = "Error"

	override val args = listOf(message)

	fun toJsValue() = JavaScriptValue(
		toRpcMessage()
			.asMap()
			.toMutableMap().also {
				// The name is added only here and is not part of args.
				it["name"] = name
			}
	)
}
