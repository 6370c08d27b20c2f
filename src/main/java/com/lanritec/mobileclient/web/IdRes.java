/*
 * Re-exports resource ids as int constants, so portal code reaches them through this one class.
 * Most come from the app's R; the two navigation label ids come from the Material library.
 */
package com.lanritec.mobileclient.web;

/**
 * View ids, menu-item ids and view-tag keys of the portal layouts.
 */
public final class IdRes {
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int portalRootView = R.id.portalRootView;
    public static final int appBarLayout = R.id.appBarLayout;
    public static final int floatingActionButton = R.id.floatingActionButton;
    public static final int bottomBar = R.id.bottomBar;
    public static final int Navigation = R.id.Navigation;
    /**
     * Taken from the Material library's R, not the app's: the id of a navigation bar item's large
     * label view.
     */
    public static final int NavigationLabel = com.google.android.material.R.id.navigation_bar_item_large_label_view;
    /**
     * Also from the Material library's R: the id of a navigation bar item's small label view.
     */
    public static final int NavigationLabelFound = com.google.android.material.R.id.navigation_bar_item_small_label_view;
    public static final int More = R.id.More;
    public static final int headerLayoutTag = R.id.headerLayoutTag;
    public static final int firstChangeAfterTransitionTag = R.id.firstChangeAfterTransitionTag;
    public static final int headerTitle = R.id.headerTitle;
    public static final int leftActions = R.id.leftActions;
    public static final int rightActions = R.id.rightActions;
    public static final int titleHeaderText = R.id.titleHeaderText;
    public static final int searchView = R.id.searchView;
    public static final int label = R.id.label;
    public static final int componentOverlay = R.id.componentOverlay;
    public static final int portalOverlay = R.id.portalOverlay;
    public static final int refreshLayout = R.id.refreshLayout;
    public static final int emptyLayout = R.id.emptyLayout;
    public static final int emptyText = R.id.emptyText;
    public static final int recyclerView = R.id.recyclerView;
}
