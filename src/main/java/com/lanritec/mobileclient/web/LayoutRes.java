/*
 * Gathers the app's layout resource ids as int constants, so portal code inflates layouts through
 * this class instead of referring to R directly.
 */
package com.lanritec.mobileclient.web;

/**
 * Layouts of the portal: activity, portal layouts, headers, stacks, lists.
 */
public final class LayoutRes {
    public static final int activityMain = R.layout.activity_main;
    public static final int MAIN_NAV_PORTAL = R.layout.main_nav_portal;
    public static final int defaultHeader = R.layout.header_default;
    public static final int emptyHeader = R.layout.header_empty;
    public static final int offlineIndicator = R.layout.offline_indicator;
    public static final int component_stack = R.layout.component_stack;
    public static final int searchHeader = R.layout.search_header;
    public static final int listLayout = R.layout.list_layout;
}
