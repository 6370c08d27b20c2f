/*
 * Converts between stored Long flags and text. format turns the Long 1 into "true" and 0 into
 * "false". parse accepts only the digit strings "1" and "0" and returns them as Long values, not
 * as the "true"/"false" text that format produces.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

/**
 * Converts boolean values to strings and vice versa. Valid boolean values are 1
 * and 0.
 */
public class BooleanConverter implements ValueConverter {

    @Override
    public String format(Object value) throws ConverterException {
        Long longVal = (Long) value;
        if (longVal == null) {
            return null;
        }

        // Any other number, such as 2 or -1, is rejected rather than treated as true.
        if (longVal != 0 && longVal != 1) {
            throw new ConverterException("Unable to cast value to bool [" + value + "]");
        }
        return (longVal == 1) ? "true" : "false";
    }

    @Override
    public Object parse(String value) throws ConverterException {
        // Unlike format and the other converters, a null input is an error here, not passed
        // through.
        if (value == null) {
            throw new ConverterException("Value of Boolean can not be null.");
        }

        long longVal;
        try {
            longVal = Long.valueOf(value);
        } catch (Exception x) {
            throw new ConverterException("Value of Boolean not convertible [" + value + "].", x);
        }

        if (longVal < 0 || longVal > 1) {
            throw new ConverterException("Value of Boolean not convertible [" + longVal + "].");
        }

        return longVal;
    }
}
