/*
 * Holds a URL, a method and string parameters for an action, and converts them to and from a plain
 * map. Equality and hashing compare all three fields.
 */
package com.lanritec.mobileclient.lib.notifications.filter

class ActionPayload(val url: String, val method: String, val params: Map<String, String>) {

    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, *>) : this(
            map["url"] as? String ?: "",
            map["method"] as? String ?: "POST",
            (map["params"] as? Map<String, String>) ?: mapOf()
    )

    /**
     * Uses the same keys the map constructor reads, so passing the result of toMap back to that
     * constructor yields an equal payload.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
                "url" to this.url,
                "method" to this.method,
                "params" to this.params
        )
    }

    override fun equals(other: Any?): Boolean =
            this === other || (other is ActionPayload && this.url == other.url &&
                                       this.method == other.method && this.params == other.params)

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + method.hashCode()
        result = 31 * result + params.hashCode()
        return result
    }

    override fun toString(): String = "ActionPayload(url=$url, method=$method, params=$params)"
}
