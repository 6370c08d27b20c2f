/*
 * Supplies one shared search category, ALL, built with a fixed id and label and no further values.
 */
package com.lanritec.mobileclient.lib.callbacks.category;

import com.lanritec.mobileclient.lib.search.SearchCategory;

public final class AllCategory extends SearchCategory {

    public static final AllCategory ALL = new AllCategory();

    private AllCategory() {
        super("~category-all~", "All", null, null);
    }
}
