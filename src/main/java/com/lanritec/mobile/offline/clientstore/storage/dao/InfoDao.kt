/*
 * Stores and reads the initialization state as a string value in the info key-value table under
 * the INITIALIZATION_STATE key.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import com.lanritec.mobile.offline.clientstore.InitializationState
import com.lanritec.mobile.offline.clientstore.storage.InfoKeys
import com.lanritec.mobile.offline.clientstore.storage.database.Database

class InfoDao(private val database: Database) : DatabaseAccessor(database) {

    /**
     * readInfo returns null when no row exists, and that null is passed to
     * InitializationState.fromState.
     */
    val initializationState: InitializationState?
        get() = InitializationState.fromState(readInfo(InfoKeys.INITIALIZATION_STATE.key))

    fun setInitializationState(state: InitializationState) {
        writeInfo(InfoKeys.INITIALIZATION_STATE.key, state.state)
    }

    private fun readInfo(key: String): String? {
        database.rawQuery(
            "SELECT value FROM info WHERE key = ?",
            arrayOf(key)
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getString(0)
            } else {
                null
            }
        }
    }

    private fun writeInfo(key: String, value: String) {
        // INSERT OR REPLACE turns a repeated write into an overwrite when key carries a unique
        // constraint, leaving one value per key.
        database.execSqlWithArgs(
            "INSERT OR REPLACE INTO info (key, value) VALUES (?, ?)",
            arrayOf(
                key,
                value
            )
        )
    }

    companion object {
    }
}
