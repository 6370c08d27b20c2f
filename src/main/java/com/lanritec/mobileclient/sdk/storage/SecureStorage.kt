/*
 * Stores string values under keys in a private SharedPreferences file and encrypts each value with
 * a Keystore AES key whose alias is the file name plus "_KEY". A put encrypts the value and then
 * saves it, and a get loads the value and then decrypts it. The key is ensured in the constructor,
 * before any get or put. remove and clear delete only the stored ciphertext and keep the key.
 */
package com.lanritec.mobileclient.sdk.storage

import android.content.Context
import com.lanritec.mobileclient.sdk.log.Logger
import splitties.init.appCtx
import java.security.InvalidKeyException

/**
 * Securely store key-value pair
 */
internal class SecureStorage(context: Context, name: String) : KeyValueStore {

    private val preferences = PreferencesStore(context, name)
    private var keyWrapper: KeyEncryptor = KeyEncryptor("${name}_KEY")

    init {
        keyWrapper.initialize()
    }

    override fun get(key: String): String? {
        // Get the encrypted data
        val result = preferences.getString(key)
        var output: String? = null
        if (result != null) {
            try {
                // A missing key gives null, the same result as a missing entry. Other failures,
                // such as a value without the IV separator, propagate to the caller.
                output = keyWrapper.decrypt(result)
            } catch (e: InvalidKeyException) {
                Logger.warning("SecureStorage", "No public / private key available", e)
            }
        }

        // Return the decrypted data (if any)
        return output
    }

    override fun put(key: String, data: String) {
        // Encrypt the data using the key
        preferences.putString(key, keyWrapper.encrypt(data))
    }

    override fun remove(key: String) {
        preferences.remove(key)
    }

    /**
     * PreferencesStore.clear keeps the "UUID" entry, so a value stored under the key "UUID"
     * survives this call.
     */
    override fun clear() {
        preferences.clear()
    }
    private companion object {
        private val keyStorage = PreferencesStore(appCtx, "key_storage")
    }
}
