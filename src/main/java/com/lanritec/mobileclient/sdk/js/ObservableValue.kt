/*
 * Holds a JavaScriptValue and reports each assignment, old and new, to an optional callback.
 */
package com.lanritec.mobileclient.sdk.js

class ObservableValue(
	initialValue: JavaScriptValue,
	private val onChange: ((oldValue: JavaScriptValue, newValue: JavaScriptValue) -> Unit)? = null,
) {
	var value = initialValue
		set(newValue) {
			// The callback runs before the field is updated, so reading value inside it still
			// gives the old value.
			onChange?.invoke(field, newValue)
			field = newValue
		}
}
