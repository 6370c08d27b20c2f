/*
 * Formats each byte as two uppercase, unsigned hex digits, unseparated.
 */
package com.lanritec.mobile.offline.clientstore.extensions

internal fun ByteArray.toHexString(): String = joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
