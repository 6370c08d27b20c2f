/*
 * Republishes the lib's layout resource ids, each assigned from the matching R.layout field.
 * Several Java names differ from the resource names, so renaming a layout file means updating the
 * R reference here.
 */
package com.lanritec.mobileclient.lib;

/**
 * Layouts inflated by the lib screens and lists.
 */
public final class LayoutRes {
    public static final int search_result_item = R.layout.search_result_item;
    public static final int pinLayout = R.layout.pin_layout;
    public static final int fragment_system_pin = R.layout.fragment_system_pin;
    public static final int historySectionHeader = R.layout.history_section_header;
    public static final int historyQueryItem = R.layout.history_query_item;
    public static final int historySectionEmpty = R.layout.history_section_empty;
    public static final int history_item = R.layout.history_item;
    public static final int history_header = R.layout.history_header;
    public static final int history_empty = R.layout.history_empty;
}
