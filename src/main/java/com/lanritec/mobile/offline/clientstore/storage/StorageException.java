package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

/**
 * Exception thrown when storage system cannot be accessed.
 */
public class StorageException extends ClientStoreException {

    /**
     * Held separately so getMessage returns exactly the text passed in.
     */
    private final String message;

    /**
     * Creates new instance with the given message.
     *
     * @param message the exception message of the {@link StorageException}
     */
    public StorageException(String message){
        super(message);
        this.message = message;
    }

    /**
     * Creates new instance for particular causing exception.
     *
     * @param message the exception message of the {@link StorageException}
     * @param throwable the exception of the {@link StorageException}
     */
    public StorageException(String message, Throwable throwable){
        super(message, throwable);
        this.message = message;
    }

    /**
     * Creates new {@link StorageException} containing the exception message of
     * the {@code throwable}.
     *
     * @param throwable the {@link Throwable} which is used as cause of
     *                  the {@link StorageException}
     */
    public StorageException(final Throwable throwable){
        // The message is copied from the cause and may be null; a null throwable throws
        // NullPointerException here.
        this(throwable.getMessage(), throwable);
    }

    /**
     * Obtain message received
     *
     * @return {@link String} the message
     */
    @Override
    public String getMessage() {
        return this.message;
    }
}
