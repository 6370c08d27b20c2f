/*
 * Escapes a string so it can sit inside a single- or double-quoted JavaScript literal.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

/**
 * Escapes the string for use inside a JavaScript string literal.
 */
fun String.escapeJsString() = buildString {
    for (i in 0..this@escapeJsString.length-1) {
        when (val c = this@escapeJsString[i]) {
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\n' -> append("\\n")
            '\u000C' -> append("\\f")
            '\r' -> append("\\r")
            '"' -> append("\\\"")
            '\'' -> append("\\'")
            '\\' -> append("\\\\")
            else -> when {
                c > '\u0FFF' -> append("\\u${c.toHex4()}")
                c > '\u00FF' -> append("\\u0${c.toHex4()}")
                c > '\u007F' -> append("\\u00${c.toHex4()}")
                c < ' ' -> append(if (c > '\u000F') "\\u00${c.toHex4()}" else "\\u000${c.toHex4()}")
                else -> append(c)
            }
        }
    }
}

private fun Char.toHex4() = code.toString(16).uppercase()
