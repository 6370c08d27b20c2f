/*
 * Holds two fixed integer resource ids as compile-time constants.
 */
package com.lanritec.mobileclient.web;

/**
 * Raw Android resource ids.
 */
public final class ResourceIdsB {

    public static final int firstResourceId = 2131230839;

    public static final int secondResourceId = 2131230860;
}
