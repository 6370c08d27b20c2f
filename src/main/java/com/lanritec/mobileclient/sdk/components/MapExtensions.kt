package com.lanritec.mobileclient.sdk.components

/**
 * Typed reads of component configuration maps: a missing key or a value of another type gives null.
 */
internal fun Map<String, Any>.getString(key: String): String? = this[key] as? String

/**
 * Only a real Boolean is returned; a stored string such as "true" gives null.
 */
internal fun Map<String, Any>.getBoolean(key: String): Boolean? = this[key] as? Boolean

/**
 * The unchecked cast assumes every element has the requested type.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Map<String, Any>.getList(key: String): List<T>? = this[key] as? List<T>
