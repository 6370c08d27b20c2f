/*
 * Passes text through unchanged, checking only on parse that it fits the column's maximum length.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

import java.text.MessageFormat;

public class TextConverter implements ValueConverter {

    private int maxLength;

    public TextConverter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public String format(Object value) {
        // No length check happens here; the cast only accepts String or null values.
        return (String)value;
    }

    @Override
    public Object parse(String value) throws ConverterException {
        if (value == null) {
            return null;
        }

        // a maximum length of 0 means the column length is not limited
        if (maxLength != 0 && value.length() > maxLength) {
            // Example: with maxLength 5, "abcdef" (length 6) is rejected while "abcde" passes.
            throw new ConverterException(MessageFormat.format(
                "Length of Text Column exceeded. Expected column length: {0}, actual length: {1}, value: {2}",
                maxLength, value.length(), value));
        }

        return value;
    }
}
