/*
 * Two-way conversion between stored column values and their text form.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

public interface ValueConverter {
    String format(Object value) throws ConverterException;

    Object parse(String value) throws ConverterException;
}
