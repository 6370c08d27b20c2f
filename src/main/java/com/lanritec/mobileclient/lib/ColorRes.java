/*
 * Republishes the lib's colour resource ids, each assigned from the matching R.color field. They
 * are ids, not colours, so they must be resolved through the resources (for example
 * ContextCompat.getColor) before use.
 */
package com.lanritec.mobileclient.lib;

/**
 * Colours of the PIN screens, the status bar and the search panel.
 */
public final class ColorRes {
    public static final int pinDotActive = R.color.pinDotActive;
    public static final int statusBar = R.color.statusBar;
    public static final int status_bar_color = R.color.status_bar_color;
    public static final int navigation_bar_color = R.color.navigation_bar_color;
    public static final int searchForeground = R.color.searchForeground;
    public static final int searchText = R.color.searchText;
    public static final int searchHintOnLight = R.color.searchHintOnLight;
    public static final int statusBarColor = R.color.statusBarColor;
    public static final int statusBarIconColor = R.color.statusBarIconColor;
}
