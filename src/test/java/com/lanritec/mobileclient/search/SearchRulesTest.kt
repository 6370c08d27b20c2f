/*
 * Parses a JSON array of remote results with RemoteResult.jsonAdapter and maps each one through
 * toSearchResult against a configuration with one known category. Going by the expected output,
 * entry 3, which has neither categoryId nor iconUrl, is dropped, and so is entry 4, whose title
 * and descriptions are all empty. A missing title becomes "—". Description parts are joined with "
 * · " and an empty part shows as "—". An unknown category with an icon yields a RemoteCategory.
 */
package com.lanritec.mobileclient.search

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.lib.search.data.remote.RemoteCategory
import com.lanritec.mobileclient.lib.search.data.remote.RemoteResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the search rests on: the stand-in's results read back. */
class SearchRulesTest : AppTest() {
    @Test
    fun remoteResultsKeepDisplayableOnesUnderTheirCategory() {
        val customers = SearchCategory("customers", "Customers", "icons/customers")
        val config = SearchConfiguration(3, listOf(customers))
        val json = """[
            {"id":"1","title":"Acme","description":["Berlin",""],"categoryId":"customers","extra":{"a":[1]}},
            {"id":"2","description":"Lyon","iconUrl":"icons/x"},
            {"id":"3","title":"No category"},
            {"id":"4","title":"","description":["",""],"categoryId":"customers"},
            {"id":"5","title":"Other","categoryId":"unknown","iconUrl":"icons/y","userInfo":"{\"k\":1}"}]"""
        // Unlisted fields such as "extra" do not stop parsing, and userInfo is kept as its raw
        // string.
        val remote = RemoteResult.jsonAdapter.fromJson(json)!!
        assertEquals("{\"k\":1}", remote[4].userInfo)
        val results = remote.mapNotNull { it.toSearchResult(config) }
        assertEquals(listOf("1", "2", "5"), results.map { it.id })
        assertEquals(listOf("Acme", "—", "Other"), results.map { it.title })
        // ["Berlin",""] gives "Berlin · —"; entry 5 has no description, so it stays null.
        assertEquals(listOf("Berlin · —", "Lyon", null), results.map { it.description })
        assertEquals(customers, results[0].category)
        assertTrue(results[1].category is RemoteCategory)
        // Entries 2 and 5 take the icon of their own iconUrl through their RemoteCategory.
        assertEquals(listOf("icons/x", "icons/y"), results.drop(1).map { it.category.iconUrl })
    }
}
