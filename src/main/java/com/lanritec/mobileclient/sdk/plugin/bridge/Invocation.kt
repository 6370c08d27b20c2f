/*
 * Carries the target plugin name and decoded call arguments.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

sealed class Invocation(
    val name: String,
    val args: List<Any?>,
)
