/*
 * Skips the next property name together with its whole value, however deeply nested.
 */
package com.lanritec.mobileclient.lib.list

import com.squareup.moshi.JsonReader

internal fun JsonReader.skipNameAndValue() {
    skipName()
    skipValue()
}
