/*
 * Parses one queued operation from a table response, failing with JSONException when type or
 * handle is missing or empty so synchronization stops. Properties initialize in declaration order,
 * so operation is read first and decides whether newHandle is looked up at all. A move without
 * newHandle is only logged, not rejected. Counts arrive as text and default to zero when absent.
 */
package com.lanritec.mobile.offline.clientstore.sync.replication

import com.lanritec.mobileclient.sdk.log.Logger

import org.json.JSONException
import org.json.JSONObject

internal class QueuedOperation(json: JSONObject) : TableResponsePart() {

    val operation: String = json.getString("operation")
    /**
     * For a move, a missing newHandle yields an empty string rather than null.
     */
    val newHandle: String? = if (operation == "move") {
        json.optString("newHandle").apply {
            if (isEmpty()) {
                Logger.wtf(QueuedOperation::class.java.simpleName, "New handle is nor defined with move operation. This is against protocol (server error)!")
            }
        }
    } else null
    /**
     * optString returns an empty string for a missing key, so ifEmpty covers absence too; the
     * error is logged before throwing.
     */
    val type: String = json.optString("type").ifEmpty {
        Logger.wtf(QueuedOperation::class.java.simpleName, "The type of this item is not defined or is null. This is against the protocol (server error)!")
        throw JSONException("The type of this item is not defined or is null. Failing synchronization")
    }
    val handle: String = json.optString("handle").ifEmpty {
        Logger.wtf(QueuedOperation::class.java.simpleName, "The handle of this item is not defined or is null. This is against the protocol (server error)!")
        throw JSONException("The handle of this item is not defined or is null. Failing synchronization")
    }
    /**
     * Parsed from text, so "12" gives 12; a non-numeric value throws NumberFormatException.
     */
    val dataLength: Int = json.optString("dataLength", "0").toInt()
    val dataStorageFormat: String? = json.optString("dataStorageFormat", null)
    val fileExtension: String? = json.optString("fileExtension", null)
    //_Note: handled as Text
    val seek: Int = json.optString("seek", "0").toInt()
    val siip: String? = json.optString("siip", null)
    val transmissionFormat: String? = json.optString("transmissionFormat", null)

    override fun toString(): String {
        return StringBuilder()
                .append(super.toString())
                .append(", type ").append(type)
                .append(", handle ").append(handle)
                .append(", operation ").append(operation).apply {
                    // Removes and moves omit the length; any other operation with dataLength 40
                    // appends ", 40 characters long".
                    if (operation != "remove" && operation != "move") {
                        append(", ").append(dataLength).append(" characters long")
                    }
                    fileExtension?.let { append(", extension: ").append(it) }
                }
                .toString()
    }

    companion object
}
