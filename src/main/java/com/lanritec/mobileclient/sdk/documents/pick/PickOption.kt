/*
 * Declares the sealed base for pick options, each holding a string value.
 */
package com.lanritec.mobileclient.sdk.documents.pick

sealed class PickOption(val value: String)
