/*
 * Result variant that carries no matches, only the source repository and the phrase; toString
 * names both.
 */
package com.lanritec.mobileclient.lib.callbacks.source

internal class CancelledQueryResult(index: SourceRepository, phrase: SearchQuery) : QueryResult(index, phrase) {
  override fun toString() = "CancelledQueryResult from index: ${index.javaClass.simpleName} for phrase: ${phrase.query}"
}
