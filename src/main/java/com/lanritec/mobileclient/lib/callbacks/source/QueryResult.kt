/*
 * Sealed base for query outcomes, pairing a source repository with a query.
 */
package com.lanritec.mobileclient.lib.callbacks.source

internal sealed class QueryResult(internal val index: SourceRepository, internal val phrase: SearchQuery)
