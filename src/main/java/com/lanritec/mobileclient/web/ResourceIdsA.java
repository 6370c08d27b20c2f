package com.lanritec.mobileclient.web;

/**
 * Raw Android resource id.
 */
public final class ResourceIdsA {
    /**
     * Generated resource value; keep it in line with the app resources rather than editing it by
     * hand.
     */
    public static final int resourceId = 2131165592;
}
