/*
 * Search settings read from a loosely typed map, falling back to a phrase length of 3 and no
 * categories.
 */
package com.lanritec.mobileclient.lib.search

class SearchConfiguration(
    val remoteSearchPhraseLength: Int = 3,
    val categories: List<SearchCategory> = listOf()
) {
    constructor(map: Map<String, Any?>?) : this(
        remoteSearchPhraseLength = (map?.get("remoteSearchPhraseLength") as? Number)?.toInt() ?: 3,
        categories = (map?.get("categories") as? List<Map<String, Any?>>)?.map { SearchCategory(it) }
            ?: listOf()
    )

    fun findCategory(categoryId: String): SearchCategory? = categories.find { it.id == categoryId }
}
