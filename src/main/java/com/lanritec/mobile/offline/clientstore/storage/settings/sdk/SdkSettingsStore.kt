/*
 * Backs SettingsStore with the SDK core's public preferences, fetched once when the store is
 * constructed; every read and write goes straight to that store.
 */
package com.lanritec.mobile.offline.clientstore.storage.settings.sdk

import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore
import com.lanritec.mobileclient.sdk.PegaCoreHolder

internal class SdkSettingsStore : SettingsStore() {
    private val store = PegaCoreHolder.getPegaCore().publicPreferences

    override fun getString(key: String): String? {
        return store[key]
    }

    override fun setString(key: String, value: String) {
        store.put(key, value)
    }
}
