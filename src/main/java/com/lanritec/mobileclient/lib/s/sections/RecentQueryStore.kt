/*
 * Keeps recent search phrases as one preference string joined with semicolons, newest first. Each
 * call reads and parses that string again instead of caching it, so add and remove work on the
 * stored state and write the whole list back.
 */
package com.lanritec.mobileclient.lib.s.sections

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.storage.PreferencesStore

/**
 * Stores recent search query phrases in preferences.
 */
internal class RecentQueryStore {

    private val preferences = PegaCoreHolder.pegaCore.preferences

    fun getQueries(): List<QueryItem<String>> {
        return parseQueries(preferences)
    }

    private fun parseQueries(preferences: PreferencesStore): MutableList<QueryItem<String>> {
        val data = preferences.getString("pmc_search_recent_queries")
        return if (data.isNullOrBlank()) {
            ArrayList()
        } else {
            // Example: stored "b;;a" yields [b, a], because blank pieces between separators are
            // dropped.
            data.split(";").filter { it.isNotBlank() }.map { QueryItem(it) }.toMutableList()
        }
    }

    private fun saveQueries(items: List<QueryItem<String>>) {
        val data = items.joinToString(";") { it.value }
        preferences.putString("pmc_search_recent_queries", data)
    }

    fun addQuery(query: QueryItem<String>) {
        val preferences = preferences
        val items = parseQueries(preferences)
        items.add(0, query)

        // Inserting at the front and then taking distinct keeps the first occurrence, so a
        // repeated phrase moves to the top: stored "b;a" plus a gives [a, b, a], saved as "a;b".
        saveQueries(items.distinct())
    }

    /**
     * Returns the removed index, or -1 when the phrase isn't stored, in which case nothing is
     * written.
     */
    fun removeQuery(item: QueryItem<String>): Int {
        val preferences = preferences
        val items = parseQueries(preferences)
        val position = items.indexOf(item)

        if (position > -1) {
            items.removeAt(position)

            saveQueries(items)
        }
        return position
    }

    companion object

}
