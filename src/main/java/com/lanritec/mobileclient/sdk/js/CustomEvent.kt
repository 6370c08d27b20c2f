/*
 * Event that also carries a detail payload, which is sent as an extra "detail" entry added to the
 * options map of the RPC arguments.
 */
package com.lanritec.mobileclient.sdk.js

class CustomEvent internal constructor(
	name: String,
	bubbles: Boolean = false,
	cancelable: Boolean = false,
	composed: Boolean = false,
	private val detail: Any?
) : Event(name, bubbles, cancelable, composed) {

	override val ctor = "CustomEvent"

	override val args = listOf(name, options + mapOf("detail" to detail))
}
