package com.lanritec.mobileclient.sdk.storage

import android.util.Base64
import java.security.InvalidKeyException
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * Cipher instances are not thread-safe, and init is called on every operation, so one instance
 * must not be shared across threads.
 */
internal class AesCipher(transformation: String) {
    private val cipher = Cipher.getInstance(transformation)

    /**
     * Decrypts data using a symmetric key.
     *
     * Make sure that the data was encrypted with the same symmetric key via the
     * [encrypt] function before passing it into this function to get the original
     * cleartext returned.
     */
    @Throws(InvalidKeyException::class)
    fun decrypt(data: String, key: Key): String {
        // "]" never occurs in Base64 output, so it separates the IV from the ciphertext
        // unambiguously; anything other than exactly two fields is rejected.
        val fields = data.split("]".toRegex())
        when {
            fields.size == 2 -> {
                val ivString = fields[0]
                val ciphertext = fields[1]
                val iv = IvParameterSpec(Base64.decode(ivString, Base64.NO_WRAP))
                cipher.init(Cipher.DECRYPT_MODE, key, iv)
                return cipher
                    .doFinal(Base64.decode(ciphertext, Base64.NO_WRAP))
                    .toString(Charsets.UTF_8)
            }
            else -> throw (IllegalArgumentException("Passed data is incorrect. There was no IV specified with it."))
        }

    }

    /**
     * Encrypts data using a symmetric key.
     *
     * The generated cypher text is encoded as `[IV]][CIPHERTEXT]`, both parts in Base64.
     *
     * This function is the inverse of the [decrypt] function.
     */
    fun encrypt(data: String, key: Key): String {
        // Without an IV, init lets the provider generate a random one, which is read back from
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "]"
        // The plaintext is encoded with the platform default charset, while decrypt decodes with
        // UTF-8.
        return iv + Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    private companion object
}
