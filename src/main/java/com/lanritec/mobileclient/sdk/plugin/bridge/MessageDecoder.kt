/*
 * Converts `JavaScriptValue` to and from a compact text format used on the bridge. Each value
 * starts with a one-character tag. Numbers end with a comma, strings carry their length in
 * parentheses, and lists and maps are bracketed with no separators. `deserialize` builds a decoder
 * over one input and reads one value, with the private readers advancing a shared cursor past what
 * they consume. `serialize` writes the same tags recursively through `appendValue`, `appendList`
 * and `appendMap`.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.log.Logger
import java.math.BigDecimal
import java.util.Date

internal class MessageDecoder private constructor(private val input: String) {

    /**
     * Cursor into `input`; `end` is scratch space reused by `readUntil`, `readNumber` and
     * `readSizedString`.
     */
    private var position = 0
    private var end = 0

    /**
     * Top-level reader that throws on an unknown tag. Here U maps to undefined, while nested U
     * becomes null. A D not followed by a number yields the current time.
     */
    private fun readValue(): JavaScriptValue {
        return when(input[position++]) {
            'n' -> JavaScriptValue(readNumber())
            'T' -> JavaScriptValue(true)
            'F' -> JavaScriptValue(false)
            '(' -> JavaScriptValue(readSizedString())
            '[' -> JavaScriptValue(readList())
            'U' -> JavaScriptValue.undefinedValue()
            'N' -> JavaScriptValue.nullValue()
            'D' -> JavaScriptValue((readToken() as? Number)?.toLong()?.let(::Date) ?: Date())
            '{' -> JavaScriptValue(readMap())
            else -> {
                throw IllegalArgumentException("Unable to deserialize bridge message: $input, unsupported token: ${input[position-1]}")
            }
        }
    }

    private fun readList(): List<Any?> {
        return mutableListOf<Any?>().also { list ->
            while (position < input.length && input[position] != ']') {
                list += readToken()
            }
            position += 1 // ]
        }
    }

    /**
     * Nested reader that logs instead of throwing and returns null at end of input or on an
     * unknown tag, so a truncated message yields partial data.
     */
    private fun readToken(): Any? {
        if (position >= input.length) {
            Logger.error("MessageCodec", "Unexpected end of bridge message")
            return null
        }
        return when(input[position++]) {
            'n' -> readNumber()
            'T' -> true
            'F' -> false
            '(' -> readSizedString()
            '[' -> readList()
            'U' -> null
            'N' -> null
            'D' -> readDate()
            '{' -> readMap()
            else -> {
                Logger.error("MessageCodec", "Unsupported token on bridge: ${input[position-1]}")
                null
            }
        }
    }

    /**
     * Skips the n that the serializer writes after D, so Dn1000, decodes to Date(1000).
     */
    private fun readDate(): Date {
        position += 1
        return readNumber().toLong().let(::Date)
    }

    /**
     * Returns an empty string without moving the cursor if `c` never occurs.
     */
    private fun readUntil(c: Char): String {
        end = input.indexOf(c, startIndex = position)
        return if (end == -1) {
            ""
        } else {
            val result = input.substring(position, end)
            position = end+1
            result
        }
    }

    /**
     * Reads up to the next comma, so n42, gives 42. A missing comma returns zero without
     * advancing, and unparsable text also gives zero.
     */
    private fun readNumber(): BigDecimal {
        end = input.indexOf(',', startIndex = position)
        return if (end == -1) {
            BigDecimal.ZERO
        } else {
            val str = input.substring(position, end)
            val number = try {
                BigDecimal(str)
            } catch (e: NumberFormatException) {
                Logger.debug("MessageCodec", "Unable to cast $str to BigDecimal")
                null
            }
            position = end+1
            number ?: BigDecimal.ZERO
        }
    }

    /**
     * Keys are raw text up to the first colon, so {ok:Ts:(2)hi} gives ok=true and s="hi". As a
     * `HashMap`, a repeated key keeps its last value.
     */
    private fun readMap(): Map<String, Any?> {
        return HashMap<String, Any?>().also { map ->
            while(position < input.length && input[position] != '}') {
                val key = readUntil(':')
                val value = readToken()
                map[key] = value
            }
            position += 1 // }
        }
    }

    /**
     * (5)hello reads size 5 and returns hello. A size that is missing, negative or past the input
     * moves the cursor to the end, which stops every enclosing loop.
     */
    private fun readSizedString(): String {
        end = input.indexOf(')', startIndex = position)
        return if (end == -1) {
            ""
        } else {
            val size = input.substring(position, end).toIntOrNull()
            val start = end+1
            if (size == null || size < 0 || size > input.length - start) {
                Logger.error("MessageCodec", "Invalid string size on bridge")
                position = input.length
                ""
            } else {
                position = start + size
                input.substring(start, position)
            }
        }
    }

    companion object MessageCodec {

        /**
         * Null or empty input decodes to undefined rather than failing.
         */
        fun deserialize(json: String?): JavaScriptValue = when {
            json == null || json.isEmpty() -> JavaScriptValue.undefinedValue()
            else -> MessageDecoder(json).readValue()
        }

        fun serialize(data: JavaScriptValue) = StringBuilder().apply {
            appendValue(data, this)
        }.toString()

        private fun appendList(list: Collection<*>, builder: StringBuilder) {
            with(builder) {
                append('[')
                list.forEach { appendValue(JavaScriptValue.fromAny(it), this) }
                append(']')
            }
        }

        /**
         * Checks kinds in this order and writes nothing for a value matching none of them. For
         * example, [true, "hi", null] becomes [T(2)hiN].
         */
        private fun appendValue(value: JavaScriptValue, builder: StringBuilder) {
            with(value) {
                when {
                    isUndefined() -> builder.append('U')
                    isNull() -> builder.append('N')
                    isBoolean() -> builder.append(if (asBoolean()) 'T' else 'F')
                    isNumber() -> builder.append("n${asNumber()},")
                    isString() -> builder.append("(${asString().length})${asString()}")
                    isMap() -> appendMap(asMap(), builder)
                    isArray() -> appendList(asList(), builder)
                    isDate() -> builder.append("Dn${asDate().time},")
                    else -> {}
                }
            }
        }

        private fun appendMap(map: Map<String, *>, builder: StringBuilder) {
            with(builder) {
                append('{')
                map.forEach { (key, value) ->
                    append("$key:")
                    appendValue(JavaScriptValue.fromAny(value), this)
                }
                append('}')
            }
        }
    }
}
