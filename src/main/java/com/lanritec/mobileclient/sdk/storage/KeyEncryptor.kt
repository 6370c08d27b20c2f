/*
 * Encrypts and decrypts strings with a single Keystore AES key named by keyName, using
 * AES/CBC/PKCS7Padding. initialize creates the key if it is absent and must run before encrypt or
 * decrypt; otherwise those calls throw InvalidKeyException. Each operation fetches the key by
 * alias again and builds a fresh AesCipher, so no Cipher state is shared between calls.
 */
package com.lanritec.mobileclient.sdk.storage

import java.security.InvalidKeyException

internal class KeyEncryptor(private val keyName: String) {
    private val keyStore = AndroidKeyStoreManager()

    fun initialize() {
        ensureMasterKey()
    }

    @Throws(InvalidKeyException::class)
    fun decrypt(data: String): String {
        return decryptWithKey(data)
    }

    fun encrypt(data: String): String {
        return encryptWithKey(data)
    }

    private fun ensureMasterKey() {
        val key = keyStore.getKey(keyName)
        if (key == null) {
            // The returned key is dropped, because later calls look it up again by alias.
            keyStore.generateKey(keyName)
        }
    }

    @Throws(InvalidKeyException::class)
    private fun decryptWithKey(data: String): String {
        val key = keyStore.getKey(keyName) ?: throwMissingKey()

        return AesCipher("AES/CBC/PKCS7Padding").decrypt(data, key)
    }

    private fun encryptWithKey(data: String): String {
        val key = keyStore.getKey(keyName) ?: throwMissingKey()

        return AesCipher("AES/CBC/PKCS7Padding").encrypt(data, key)
    }

    private fun throwMissingKey(): Nothing {
        throw InvalidKeyException("Missing master key: $keyName")
    }
}
