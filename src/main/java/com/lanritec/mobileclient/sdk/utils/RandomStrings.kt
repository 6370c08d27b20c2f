/*
 * Builds random alphanumeric strings from a secure random source, with one pool character per
 * position.
 */
package com.lanritec.mobileclient.sdk.utils

import java.security.SecureRandom

object RandomStrings {

    /**
     * Generates a random string of alphanumeric characters
     */
    fun randomString(length: Int): String {
        val random = SecureRandom()
        val stringBuilder = StringBuilder()
        val charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890"
        var i = 0
        while (i < length) {
            // nextInt(bound) returns 0 to length-1, so every index is valid; a zero or negative
            // length yields an empty string.
            stringBuilder.append(charPool[random.nextInt(charPool.length)])
            i++
        }
        return stringBuilder.toString()
    }
}
