/*
 * Converts Double values to and from text, passing null through both ways and wrapping cast or
 * parse failures in ConverterException.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

public class DoubleConverter implements ValueConverter {

    @Override
    public String format(Object value) throws ConverterException {
        if (value == null) {
            return null;
        }
        try {
            // Uses Java's Double rendering, so ten billion becomes "1.0E10" and NaN becomes "NaN".
            return String.valueOf((Double)value);
        } catch (ClassCastException x) {
            throw new ConverterException("Unable to cast value from db to double [" + value + "]", x);
        }
    }

    @Override
    public Object parse(String value) throws ConverterException {
        if (value == null) {
            return null;
        }
        try {
            // Double.valueOf also accepts forms like "1e3" or "NaN".
            return Double.valueOf(value);
        } catch (Exception e) {
            throw new ConverterException("Value of Double Column not convertible [" + value + "].", e);
        }
    }

}
