/*
 * One search hit; id, title and description may be null, but a category is required.
 */
package com.lanritec.mobileclient.lib.callbacks.source

import com.lanritec.mobileclient.lib.search.SearchCategory

internal data class SearchResult(val id: String?, val title: String?, val description: String?, val category: SearchCategory)
