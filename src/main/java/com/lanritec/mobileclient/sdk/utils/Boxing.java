package com.lanritec.mobileclient.sdk.utils;

/**
 * Factory methods for wrapping values.
 */
public final class Boxing {

    /**
     * Returns a WeakReferenceDelegate containing instance of provided value
     * @param value - value that will be stored in WeakReferenceDelegate
     * @param <T> type of value passed
     * @return WeakReferenceDelegate wrapping the provided value
     */
    public static <T> WeakReferenceDelegate<T> of(T value) {
        // Every call creates a new delegate, so two calls with the same value give two distinct
        // wrappers.
        return new WeakReferenceDelegate<>(value);
    }
}
