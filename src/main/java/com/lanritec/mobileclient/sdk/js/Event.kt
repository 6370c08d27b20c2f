/*
 * Describes a JavaScript Event as an RPC request: the constructor name plus the event name and an
 * options map of the three flags.
 */
package com.lanritec.mobileclient.sdk.js

import com.lanritec.mobileclient.sdk.plugin.bridge.RpcRequest

open class Event(
	val name: String,
	bubbles: Boolean = false,
	cancelable: Boolean = false,
	composed: Boolean = false
) : RpcRequest {
	/**
	 * Built once at construction; subclasses such as CustomEvent extend it for their args.
	 */
	val options = mapOf(
		"bubbles" to bubbles,
		"cancelable" to cancelable,
		"composed" to composed
	)

	override val ctor = "Event"

	override val args = listOf(name, options)

	fun toJsValue() = toRpcMessage()
}
