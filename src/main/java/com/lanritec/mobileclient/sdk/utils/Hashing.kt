package com.lanritec.mobileclient.sdk.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Returns base64 encoded digest of the specified value using the specified algorithm
 * Base64 encoding is URL-safe and does not have the padding characters
 */
@Throws(NoSuchAlgorithmException::class)
fun String.base64HashWithAlgorithm(algorithm: String): String {
    // Uses the platform default charset to encode the string, so results match only where that
    // default matches.
    val digest = MessageDigest.getInstance(algorithm).digest(this.toByteArray())
    // No padding: a 32-byte SHA-256 digest gives 43 characters, not 44.
    return Base64.encodeToString(
        digest,
        Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
    )
}

/**
 * Returns hex-encoded digest of the specified value using the specified algorithm
 */
fun String.hashWithAlgorithm(algorithm: String): String {
    var digests = ""

    // Throws NoSuchAlgorithmException for an unknown algorithm name.
    val messageDigest = MessageDigest.getInstance(algorithm).digest(this.toByteArray())
    for (digest in messageDigest) {
        // Two lowercase hex digits per byte; a 32-byte digest gives 64 characters.
        digests += "%02x".format(digest)
    }
    return digests
}

/**
 * Hash specified input using SHA-256 algorithm and return its hex-encoded representation
 */
fun String.sha256(): String {
    return hashWithAlgorithm("SHA-256")
}
