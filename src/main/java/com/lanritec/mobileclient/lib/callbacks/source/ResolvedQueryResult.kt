/*
 * Result variant carrying a list of matching search results alongside the source and query;
 * toString includes the match count.
 */
package com.lanritec.mobileclient.lib.callbacks.source

internal class ResolvedQueryResult(index: SourceRepository, phrase: SearchQuery, internal val matching: List<SearchResult>) : QueryResult(index, phrase) {
  override fun toString() = "ResolvedQueryResult from index: ${index.javaClass.simpleName} for phrase: ${phrase.query} of size: ${matching.size}"
}
