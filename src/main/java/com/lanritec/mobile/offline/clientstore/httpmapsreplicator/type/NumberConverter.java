/*
 * Converts Long values to and from decimal text, passing null through and wrapping cast or parse
 * failures in ConverterException.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

public class NumberConverter implements ValueConverter {

    @Override
    public String format(Object value) throws ConverterException {
        if (value == null) {
            return null;
        }
        try {
            // Only a Long passes this cast; an Integer 5 or a Double fails and is wrapped.
            return String.valueOf((Long)value);
        } catch (ClassCastException x) {
            throw new ConverterException("Unable to cast value from db to number [" + value + "]", x);
        }
    }

    @Override
    public Object parse(String value) throws ConverterException {
        if (value == null) {
            return null;
        }
        try {
            // Decimal text such as "1.5" or numbers outside the long range fail here.
            return Long.valueOf(value);
        } catch (Exception e) {
            throw new ConverterException("Value of Number Column not convertible [" + value + "].", e);
        }
    }

}
