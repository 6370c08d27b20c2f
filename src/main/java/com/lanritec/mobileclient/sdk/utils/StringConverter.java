/*
 * Converts a string into a value of type T through a single parse method.
 */
package com.lanritec.mobileclient.sdk.utils;

public interface StringConverter<T> {
    T parse(String value);
}
