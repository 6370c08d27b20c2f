/*
 * Creates and looks up AES secret keys in the Android Keystore provider. The keystore is loaded
 * once, when the instance is built. generateKey writes into the same provider that getKey reads,
 * so a key generated under an alias is returned by later getKey calls for that alias.
 */
package com.lanritec.mobileclient.sdk.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Manages AES secret keys in the Android Keystore.
 */
internal class AndroidKeyStoreManager {
    private val keyStore = loadKeyStore()

    /** Generates a new AES key stored under the passed alias. */
    fun generateKey(alias: String): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore")
        // The key is limited to CBC with PKCS7 padding, which must match the cipher
        // transformation. Randomized encryption stays at its default, so the provider makes the IV
        // itself rather than accepting one from the caller.
        val builder = KeyGenParameterSpec
                .Builder(alias,
                        (KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT))
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    fun getKey(alias: String): SecretKey? {
        // Returns null when no entry exists under the alias. Keystore entries take a null
        // password.
        return keyStore.getKey(alias, null) as SecretKey?
    }

    private fun loadKeyStore(): KeyStore {
        val keyStore = KeyStore.getInstance(
                "AndroidKeyStore"
        )
        // load(null) must run before any lookup, because the Android Keystore takes no stream or
        // password.
        keyStore.load(null)
        return keyStore
    }

    private companion object
}
