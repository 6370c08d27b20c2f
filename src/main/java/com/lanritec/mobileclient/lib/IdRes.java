/*
 * Republishes the lib's view id resources, each assigned from the matching R.id field, so layouts
 * and code outside the module look views up through this class. The values are ids for
 * findViewById or as keys for View.setTag(int, Object); they are not views.
 */
package com.lanritec.mobileclient.lib;

/**
 * View ids and view-tag keys of the lib layouts.
 */
public final class IdRes {
    public static final int search_result_image = R.id.search_result_image;
    public static final int search_result_title = R.id.search_result_title;
    public static final int search_result_description = R.id.search_result_description;
    /**
     * pinKey0 to pinKey9 are ten fields, one per digit in name order, followed by the backspace,
     * logout and biometric keys of the same PIN layout.
     */
    public static final int pinKey0 = R.id.pinKey0;
    public static final int pinKey1 = R.id.pinKey1;
    public static final int pinKey2 = R.id.pinKey2;
    public static final int pinKey3 = R.id.pinKey3;
    public static final int pinKey4 = R.id.pinKey4;
    public static final int pinKey5 = R.id.pinKey5;
    public static final int pinKey6 = R.id.pinKey6;
    public static final int pinKey7 = R.id.pinKey7;
    public static final int pinKey8 = R.id.pinKey8;
    public static final int pinKey9 = R.id.pinKey9;
    public static final int pinKeyActionBackspace = R.id.pinKeyActionBackspace;
    public static final int pinKeyLogout = R.id.pinKeyLogout;
    public static final int pinKeyBiometric = R.id.pinKeyBiometric;
    public static final int pinFragment = R.id.pinFragment;
    public static final int pinDotsLayout = R.id.pinDotsLayout;
    public static final int pinTitle = R.id.pinTitle;
    public static final int pinDigitTag = R.id.pinDigitTag;
    public static final int confirm_button = R.id.confirm_button;
    public static final int sectionTitle = R.id.sectionTitle;
    public static final int query = R.id.query;
    public static final int remove = R.id.remove;
    public static final int history_item_image = R.id.history_item_image;
    public static final int history_item_title = R.id.history_item_title;
    public static final int history_item_subtitle = R.id.history_item_subtitle;
    /**
     * The history ids from here down sit next to the history layouts in LayoutRes; an id and a
     * layout must both exist for a lookup to succeed.
     */
    public static final int historyList = R.id.historyList;
    public static final int lSearchView = R.id.lSearchView;
    public static final int lImageView = R.id.lImageView;
}
