/*
 * Pairs the search text with any number of categories, which vararg stores as an array.
 */
package com.lanritec.mobileclient.lib.callbacks.source

import com.lanritec.mobileclient.lib.search.SearchCategory

internal class SearchQuery(val query: String, vararg val categories: SearchCategory)
