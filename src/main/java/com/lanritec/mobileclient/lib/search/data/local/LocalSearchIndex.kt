/*
 * Base for a full-text search source over an SQLite FTS table; subclasses supply the query
 * methods, availability, and column and table names. launch runs one ranked MATCH query on the IO
 * dispatcher, optionally limited to categories. It maps the rows to SearchResult objects with the
 * registered configuration and reports them through the completion handler. fetch loads one stored
 * value by key. The companion holds one shared instance, which is created on demand as a
 * CacheSearchIndex.
 */
package com.lanritec.mobileclient.lib.search.data.local

import android.database.Cursor
import com.lanritec.mobileclient.lib.buildFtsQuery
import com.lanritec.mobileclient.lib.callbacks.source.CancelledQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.QueryResult
import com.lanritec.mobileclient.lib.callbacks.source.ResolvedQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.SearchQuery
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.lib.callbacks.source.SourceRepository
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.lib.search.data.remote.RemoteCategory
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal abstract class LocalSearchIndex : SourceRepository {

    /**
     * Returns null when the query can't run; queryItems then yields an empty list.
     */
    protected abstract fun rawQuery(sql: String, args: Array<String>): Cursor?

    protected abstract suspend fun queryRow(sql: String, args: Array<String>): Any?

    protected abstract val isAvailable: Boolean

    abstract val keyColumn: String

    abstract val valueColumn: String

    abstract val tableName: String

    /**
     * Replaced by register; queryItems reads it to resolve category ids.
     */
    private var configuration = SearchConfiguration()

    /**
     * Only the newest search job is kept, because launch cancels the previous one.
     */
    private var findJob: Job? = null

    override fun register(newConfiguration: SearchConfiguration) {
        configuration = newConfiguration
    }

    override fun launch(scope: CoroutineScope, phrase: SearchQuery, completionHandler: (QueryResult) -> Unit) {
        // An unavailable index answers at once with a cancelled result and starts no job.
        if (!isAvailable) {
            completionHandler(CancelledQueryResult(this, phrase))
            return
        }

        // Cancellation is cooperative; the isActive check below stops a superseded search from
        // reporting.
        findJob?.cancel()

        findJob = scope.launch(Dispatchers.IO) {
            val startOfQuery = System.currentTimeMillis()

            // do full-text search based on user query
            val sql = StringBuilder("SELECT cid, $keyColumn, title, description FROM $tableName WHERE $tableName MATCH ?")
            // Example: two categories append " AND cid IN (?, ?)", and args become [escaped
            // phrase, id1, id2], in placeholder order.
            if (phrase.categories.isNotEmpty()) {
                sql.append(" AND cid IN ")
                sql.append(phrase.categories.joinToString(separator = ", ", prefix = "(", postfix = ")") { "?" })
            }
            // Best-ranked rows come first, and at most 256 are returned.
            val query = sql.append(" ORDER BY rank").append(" LIMIT 256;").toString()

            val args = ArrayList<String>()
            args.add(phrase.escapePhrase())
            for (cat in phrase.categories) {
                args.add(cat.id)
            }

            val resultingItems = queryItems(query, args.toTypedArray())
            Logger.debug("LocalSearchIndex", "Index queried in ${System.currentTimeMillis() - startOfQuery} ms.")

            // Drops the result if this job was cancelled while the query ran.
            if (!isActive) return@launch

            // The handler is called on an IO dispatcher thread, not on the caller's thread.
            completionHandler(ResolvedQueryResult(this@LocalSearchIndex, phrase, resultingItems))
        }
    }

    override suspend fun fetch(result: SearchResult): Any? {
        val resultId = result.id
        if (resultId != null) {
            // Returns the value column of the row whose key matches; a result without an id
            // returns null without querying.
            return queryRow("SELECT $valueColumn FROM $tableName WHERE $keyColumn = ?", arrayOf(resultId))
        }
        return null
    }

    private fun SearchQuery.escapePhrase(): String {
        return query.buildFtsQuery()
    }

    private fun queryItems(sql: String, args: Array<String>): List<SearchResult> {
        return try {
            val items = ArrayList<SearchResult>()
            // Read once so that the whole cursor is mapped with one configuration, even if
            // register runs meanwhile.
            val c = configuration
            val cursor = rawQuery(sql, args)
            if (cursor == null) {
                items
            } else {
                cursor.use {
                    while (it.moveToNext()) {
                        // Column indexes follow the SELECT order: cid, key, title, description.
                        // Rows without a cid are skipped.
                        val categoryId = if (it.isNull(0)) null else it.getString(0)
                        if (categoryId != null) {
                            // handle the case when result comes from category, but this category is not configured
                            val category = c.findCategory(categoryId) ?: RemoteCategory()
                            items.add(SearchResult(
                                id = if (it.isNull(1)) null else it.getString(1),
                                title = if (it.isNull(2)) null else it.getString(2),
                                description = if (it.isNull(3)) null else it.getString(3),
                                category = category
                            ))
                        }
                    }
                }
                items
            }
        } catch (e: Exception) {
            // Any failure is logged with the escaped phrase and yields an empty list, so the
            // caller still gets a resolved result.
            Logger.error("LocalSearchIndex", "Failed to find items for query = ${args[0]}", e)
            emptyList()
        }
    }

    companion object {

        private var instance: LocalSearchIndex? = null

        /**
         * Delegates to CacheSearchIndex.close; prepare opens it with a given scope.
         */
        fun release() {
            CacheSearchIndex.close()
        }

        fun getInstance(): LocalSearchIndex? {
            return instance
        }

        /**
         * Creates a CacheSearchIndex on first use and stores it as the shared instance; later
         * calls return the same object until setInstance changes it.
         */
        fun getOrCreate(): LocalSearchIndex {
            var index = getInstance()
            if (index == null) {
                index = CacheSearchIndex()
                setInstance(index)
            }
            return index
        }

        fun prepare(scope: CoroutineScope) {
            CacheSearchIndex.open(scope)
        }

        fun setInstance(index: LocalSearchIndex?) {
            instance = index
        }

    }
}
