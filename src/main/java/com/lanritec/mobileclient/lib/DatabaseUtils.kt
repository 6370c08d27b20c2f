package com.lanritec.mobileclient.lib

import com.lanritec.mobile.offline.clientstore.extensions.toHexString
import com.lanritec.mobileclient.sdk.storage.KeyValueStore
import java.security.SecureRandom
import net.sqlcipher.database.SQLiteStatement

/**
 * SQLite parameters are 1-based, so args[0] binds to index 1; a null arg is bound as an empty
 * string rather than SQL NULL.
 */
fun SQLiteStatement.bindStringArgs(args: Array<String?>) = args.forEachIndexed { index, arg ->
    bindString(index + 1, arg ?: "")
}

/**
 * Returns the stored key for this name, or creates one on first use; later calls return the same
 * hex string.
 */
fun KeyValueStore.getOrCreateEncryptionKey(key: String): String {
    var dbEncryptionKeyStr = get(key)

    // No key stored yet: generate a random 32-byte key and store it.
    if (dbEncryptionKeyStr == null) {
        // 32 random bytes become a 64-character hex string.
        val dbEncryptionKey = ByteArray(32)
        SecureRandom().nextBytes(dbEncryptionKey)
        dbEncryptionKeyStr = dbEncryptionKey.toHexString()

        // The new key is written through this receiver, where later calls read it back.
        put(key, dbEncryptionKeyStr)
    }
    return dbEncryptionKeyStr
}

// Returns a pattern for FTS MATCH: every space-separated term is quoted, escaped and matched as a prefix
fun String.buildFtsQuery() =
    split(" ").joinToString(" + ") { term ->
        val escapedTerm = term.replace("\"", "\"\"")
        "\"$escapedTerm\"*"
    }
