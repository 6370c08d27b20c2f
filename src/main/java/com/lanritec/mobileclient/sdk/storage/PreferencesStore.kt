package com.lanritec.mobileclient.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

class PreferencesStore(context: Context, name: String) {

    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Remove all preferences except the installation UUID */
    fun clear() {
        // "UUID" is the literal value of PREFERENCE_NAME_UUID, and the two must stay in step.
        // Removing inside one edit batch commits in a single apply.
        preferences.edit { preferences.all.keys.filter { it != "UUID" }.forEach(::remove) }
    }

    /**
     * Get the long associated with passed key. null is returned if there is no value associated with
     * the key.
     */
    fun getLong(key: String): Long? = if (preferences.contains(key)) preferences
            .getLong(key, 0) else null

    /**
     * Get the data associated with passed key. null is returned if there is no value associated
     * with the key.
     */
    fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * Get the data associated with passed key. null is returned if there is no value associated
     * with the key.
     */
    fun getStringSet(key: String): Set<String>? = preferences.getStringSet(key, null)

    /** Get the installation UUID, or create one if needed. */
    fun getOrCreateUuid(): String {
        // Two concurrent first calls can each generate and store a different UUID; the later write
        // wins.
        val uuid = preferences.getString(PREFERENCE_NAME_UUID, null)
        if (uuid != null) {
            return uuid
        }

        // No UUID, generate one and set it.
        val newUuid = UUID.randomUUID().toString()

        // edit uses apply by default, so the write is asynchronous, but readers in this process
        // see it immediately.
        preferences.edit {
            putString(PREFERENCE_NAME_UUID, newUuid)
        }

        return newUuid
    }

    /**
     * Associate the passed value to passed key.
     */
    fun putLong(key: String, value: Long) {
        preferences.edit {
            putLong(key, value)
        }
    }

    /**
     * Associate the passed data to passed key.
     */
    fun putString(key: String, data: String) {
        preferences.edit {
            putString(key, data)
        }
    }

    /**
     * Associate the passed data to passed key.
     */
    fun putStringSet(key: String, data: Set<String>) {
        // The set is stored as given; mutating it afterwards is unsafe under the SharedPreferences
        // contract.
        preferences.edit {
            putStringSet(key, data)
        }
    }

    /** Remove the value associated with the passed key */
    fun remove(key: String) {
        preferences.edit {
            remove(key)
        }
    }

    private companion object {
        private const val PREFERENCE_NAME_UUID = "UUID"
    }
}
