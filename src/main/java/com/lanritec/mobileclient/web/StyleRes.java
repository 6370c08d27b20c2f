package com.lanritec.mobileclient.web;

/**
 * Application themes: the default one and the one used while the portal is served offline.
 */
public final class StyleRes {
    /**
     * Either theme has to be set before views are inflated; see onCreateBegin.
     */
    public static final int defaultTheme = R.style.AppTheme;
    public static final int offlineTheme = R.style.AppTheme_Offline;
}
