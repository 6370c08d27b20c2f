/*
 * Formats epoch-millisecond Long values as GMT text in one of three shapes, chosen once at
 * construction. parse does not read that text back: it accepts only a plain number of
 * milliseconds. Null passes through both ways.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DatetimeConverter implements ValueConverter {

    public enum Type {
        DATE, TIME, DATETIME
    }

    private final Type valueType;

    public DatetimeConverter(Type valueType) {
        this.valueType = valueType;
    }

    @Override
    public String format(Object value) throws ConverterException {
        if (value == null) {
            return null;
        }
        try {
            Long longValue = (Long) value;
            Date date = new Date(longValue);
            // A new SimpleDateFormat is built per call, so no formatter instance, which is not
            // thread-safe, is shared. Locale.US and GMT keep the output independent of device
            // settings. Example: 0 gives "1970-01-01 00:00:00" for DATETIME, "1970-01-01" for DATE
            // and "00:00:00" for TIME.
            DateFormat df = null;
            switch (valueType) {
                case DATETIME:
                    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    break;
                case DATE:
                    df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    break;
                case TIME:
                    df = new SimpleDateFormat("HH:mm:ss", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    break;
            }

            return df.format(date);
        } catch (ClassCastException | IndexOutOfBoundsException x) {
            throw new ConverterException("Unable to parse date [ " + value + " ]", x);
        }
    }

    @Override
    public Object parse(String value) throws ConverterException {
        if (value == null) {
            return null;
        }

        try {
            // The text must be a millisecond count such as "86400000". A formatted date like
            // "1970-01-02" fails here and is wrapped in ConverterException.
            return Long.parseLong(value);
        } catch (Exception e) {
            throw new ConverterException("Value of datetime column not convertible [" + value + "].", e);
        }
    }

}
