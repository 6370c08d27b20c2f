/*
 * Declares callbacks for receiving a result map and for a category selection that reports a
 * SearchException.
 */
package com.lanritec.mobileclient.lib.search;

import java.util.Map;

public interface DataCallback {

    void onDataReceived(Map<String, ? extends Object> result);

    void onCategorySelected(SearchException categorySelectionException);
}
