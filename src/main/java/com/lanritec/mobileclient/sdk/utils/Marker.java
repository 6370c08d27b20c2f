package com.lanritec.mobileclient.sdk.utils;

/**
 * Marker interface.
 */
public interface Marker {
}
