/*
 * Wraps a history value so that equality and hashing depend only on that value; distinct() and
 * indexOf therefore match by text.
 */
package com.lanritec.mobileclient.lib.s.sections

class QueryItem<T>(val value: T) {

    override fun equals(other: Any?): Boolean {
        val item = other as? QueryItem<*>
        if (item != null) {
            return value == item.value
        }
        return false
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }
}
