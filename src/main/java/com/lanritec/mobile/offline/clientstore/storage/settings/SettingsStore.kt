/*
 * Keeps client store settings as strings through the abstract getString and setString, with typed
 * accessors that convert on every read and write. Absent keys fall back to defaults: file
 * forwarding true, protocol version 5, zero request chunks and an empty reported-types list.
 */
package com.lanritec.mobile.offline.clientstore.storage.settings

abstract class SettingsStore {

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return readBoolean(key) ?: defaultValue
    }

    var fileForwardingState: Boolean
        get() = getBoolean("clientStore_fileForwardingState", true)
        set(value) = setBoolean("clientStore_fileForwardingState", value)

    /**
     * Assigning null throws NullPointerException from the non-null assertion.
     */
    var databaseEncryptionKey: String?
        get() = getString("clientStore_databaseEncryptionKey")
        set(value) = setString("clientStore_databaseEncryptionKey", value!!)

    var clientProtocolVersion : Int
        get() = getInt("clientStore_clientProtocolVersion", 5)
        set(value) = setInt("clientStore_clientProtocolVersion", value)

    var numberOfRequestChunks : Int
        get() = getInt("clientStore_numberOfRequestChunks", 0)
        set(value) = setInt("clientStore_numberOfRequestChunks", value)

    fun getInt(key: String, defaultValue: Int): Int {
        return getIntOrNull(key) ?: defaultValue
    }

    /**
     * A stored value that is not a valid integer makes toInt throw NumberFormatException rather
     * than return null.
     */
    fun getIntOrNull(key: String): Int? {
        return getString(key)?.toInt()
    }

    abstract fun getString(key: String): String?

    abstract fun setString(key: String, value: String)

    var reportedTypesForChange: List<String>
        get() =
            getStringList("clientStore_reportedTypesForChange", defaultReportedTypes)
        set(value) =
            setStringList("clientStore_reportedTypesForChange", value)


    /**
     * An empty stored string splits into a one-element list holding an empty string, so an empty
     * list written by setStringList reads back that way.
     */
    fun getStringList(key: String, defaultValue: List<String>): List<String> {
        return getString(key)?.split(",") ?: defaultValue
    }

    fun setStringList(key: String, value: List<String>) {
        setString(key, value.joinToString(","))
    }

    /**
     * Any stored text other than "true", ignoring case, reads as false rather than null.
     */
    fun readBoolean(key: String): Boolean? {
        return getString(key)?.toBoolean()
    }

    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())
    fun setInt(key: String, value: Int) = setString(key, value.toString())
    companion object {
        private val defaultReportedTypes: List<String> = emptyList()
    }
}
