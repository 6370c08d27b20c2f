/*
 * Checked exception for conversion failures that keeps its own message text.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type;

public class ConverterException extends Exception {

    private final String message;

    public ConverterException(String message){
        this.message = message;
    }

    public ConverterException(String message, Throwable throwable){
        // The cause goes to super, but getMessage still returns the given message rather than text
        // derived from the cause.
        super(throwable);
        this.message = message;
    }

    @Override
    public String getMessage(){
        return message;
    }
}
