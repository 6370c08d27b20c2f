/*
 * Republishes the lib's boolean resource ids as public constants, each assigned from the matching
 * R.bool field, so other code can reach them through this class. The fields hold resource ids, not
 * flag values; a value is read with Resources.getBoolean on one of these ids.
 */
package com.lanritec.mobileclient.lib;

/**
 * Boolean resources of the container configuration.
 */
public final class BoolResources {
    public static final int containerFlag = R.bool.containerFlag;
    public static final int pmc_constellation = R.bool.pmc_constellation;
    public static final int pmc_authentication_enabled = R.bool.pmc_authentication_enabled;
    public static final int pmc_components_webview = R.bool.pmc_components_webview;
    public static final int pmc_layout_actionsheets = R.bool.pmc_layout_actionsheets;
    public static final int pmc_layout_fab = R.bool.pmc_layout_fab;
    public static final int pmc_layout_header = R.bool.pmc_layout_header;
    public static final int pmc_layout_tabbar = R.bool.pmc_layout_tabbar;
    public static final int pmc_offline_support = R.bool.pmc_offline_support;
    public static final int pmc_client_store = R.bool.pmc_client_store;
    public static final int pmc_missing_resource_alert = R.bool.pmc_missing_resource_alert;
}
