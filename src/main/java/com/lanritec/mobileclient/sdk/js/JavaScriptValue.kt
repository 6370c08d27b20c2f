/*
 * Wraps a value exchanged with JavaScript, with flags that record its type. It supports typed
 * access, conversion to a JavaScript literal, and Parcelable transport. fromAny picks the wrapper
 * from a Kotlin value's runtime type. writeToParcel writes an undefined flag, a date flag and a
 * JSON or millisecond string, and createFromParcel reads them back in that order, parsing through
 * the shared Moshi adapter.
 */
package com.lanritec.mobileclient.sdk.js

import android.os.Parcel
import android.os.Parcelable

import com.lanritec.mobileclient.sdk.log.Logger

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import java.util.Date

/**
 * Each public constructor sets exactly one type flag; NULL and UNDEFINED set their own.
 */
class JavaScriptValue private constructor(
	private val value: Any?,
	private val isUndefined: Boolean = false,
	private val isNull: Boolean = false,
	private val isBoolean: Boolean = false,
	private val isNumber: Boolean = false,
	private val isString: Boolean = false,
	private val isDate: Boolean = false,
	private val isMap: Boolean = false,
	private val isArray: Boolean = false
) : Parcelable {
	companion object CREATOR : Parcelable.Creator<JavaScriptValue> {
		/**
		 * serializeNulls keeps null entries in maps when converting to JSON.
		 */
		private val ANY_ADAPTER: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
		/**
		 * NULL holds the string "null" with only isNull set, so asString on it returns an empty
		 * string.
		 */
		val NULL = JavaScriptValue("null", isNull = true)
		val UNDEFINED = JavaScriptValue("undefined", isUndefined = true)

		@JvmStatic
		fun getAdapter() = ANY_ADAPTER

		@JvmStatic
		fun nullValue() = NULL

		@JvmStatic
		fun undefinedValue() = UNDEFINED

		/**
		 * Reads the bytes in the order writeToParcel writes them, so both must change together.
		 */
		override fun createFromParcel(parcel: Parcel): JavaScriptValue {
			// The first byte marks undefined; the date byte and string after it are skipped.
			if (parcel.readByte() != 0.toByte()) {
				parcel.readByte()
				parcel.readString()
				return undefinedValue()
			}

			val isDate = parcel.readByte() != 0.toByte()
			// A missing string or a JSON null both give NULL.
			val value = parcel.readString()?.let { getAdapter().fromJson(it) } ?: return nullValue()

			return when {
				// A decoded string equal to "null" is also mapped to NULL.
				value == "null" -> nullValue()
				// Dates are stored as milliseconds, which Moshi parses as a Double, e.g. "1500"
				// becomes 1500.0 and then Date(1500).
				isDate -> fromAny(Date((value as? Number ?: return nullValue()).toLong()))
				else -> fromAny(value)
			}
		}

		override fun newArray(size: Int): Array<JavaScriptValue?> = arrayOfNulls(size)

		/**
		 * Unknown types are logged and become UNDEFINED; an existing JavaScriptValue is returned
		 * as is.
		 */
		fun fromAny(value: Any?): JavaScriptValue =
			when (value) {
				null -> nullValue()
				is JavaScriptValue -> value
				is Boolean -> JavaScriptValue(value)
				is Number -> JavaScriptValue(value)
				is String -> JavaScriptValue(value)
				is Date -> JavaScriptValue(value)
				is Map<*, *> -> @Suppress("UNCHECKED_CAST") JavaScriptValue(value as Map<String, Any?>)
				is Collection<*> -> @Suppress("UNCHECKED_CAST") JavaScriptValue(value as List<Any?>)
				else -> undefinedValue().also { Logger.error("JavaScriptValue", "Cannot deserialize object: $value to JavaScript value") }
			}
	}

	constructor(value: Number) : this(value, isNumber = true)
	constructor(value: String) : this(value, isString = true)
	constructor(value: Date) : this(value, isDate = true)
	constructor(value: List<Any?>) : this(value, isArray = true)
	constructor(value: Map<String, Any?>) : this(value, isMap = true)
	constructor(value: Boolean) : this(value, isBoolean = true)

	override fun describeContents() = 0

	/**
	 * Each accessor returns a default when the type does not match: an empty list, false, the
	 * current time, an empty map, 0 or an empty string.
	 */
	fun asList() = if (isArray) value as List<Any?> else emptyList()

	fun asBoolean() = if (isBoolean) value as Boolean else false

	fun asDate() = if (isDate) value as Date else Date()

	fun asMap() = if (isMap) value as Map<String, Any?> else emptyMap()

	fun asNumber() = if (isNumber) value as Number else 0

	fun asString() = if (isString) value as String else ""

	fun asStringOrNull() = if (isString) asString() else null

	fun isArray() = isArray

	fun isBoolean() = isBoolean

	fun isDate() = isDate

	fun isMap() = isMap

	fun isNull() = isNull

	fun isNumber() = isNumber

	fun isString() = isString

	fun isUndefined() = isUndefined

	fun toJsLiteral(): String {
		// Both special values render as null, so undefined is not kept in literals.
		if (this == NULL || this == UNDEFINED) {
			return "null"
		}
		// Dates become a constructor call, e.g. "new Date(1500)".
		return if (value is Date) {
			val milliseconds: Long = value.time
			"new Date($milliseconds)"
		} else {
			ANY_ADAPTER.toJson(value)
		}
	}

	/**
	 * Two values are equal only when the wrapped value and every type flag match.
	 */
	override fun equals(other: Any?) = when {
		this === other -> true
		other !is JavaScriptValue -> false
		else -> when {
			value != other.value -> false
			isUndefined != other.isUndefined -> false
			isNull != other.isNull -> false
			isBoolean != other.isBoolean -> false
			isNumber != other.isNumber -> false
			isString != other.isString -> false
			isDate != other.isDate -> false
			isMap != other.isMap -> false
			else -> if (isArray != other.isArray) false else true
		}
	}

	override fun hashCode(): Int {
		var result = value?.hashCode() ?: 0
		result = 31 * result + isUndefined.hashCode()
		result = 31 * result + isNull.hashCode()
		result = 31 * result + isBoolean.hashCode()
		result = 31 * result + isNumber.hashCode()
		result = 31 * result + isString.hashCode()
		result = 31 * result + isDate.hashCode()
		result = 31 * result + isMap.hashCode()
		result = 31 * result + isArray.hashCode()
		return result
	}

	override fun toString() = "JavaScriptValue(value=$value, isUndefined=$isUndefined, isNull=$isNull, isBoolean=$isBoolean, isNumber=$isNumber, isString=$isString, isDate=$isDate, isMap=$isMap, isArray=$isArray)"

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeByte(if (isUndefined) 1 else 0)
		parcel.writeByte(if (isDate) 1 else 0)
		// Dates are written as millisecond strings so createFromParcel can parse them as numbers
		// and rebuild the Date.
		parcel.writeString(if (isDate) asDate().time.toString() else toJsLiteral())
	}
}
