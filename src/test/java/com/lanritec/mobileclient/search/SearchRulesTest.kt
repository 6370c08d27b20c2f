package com.lanritec.mobileclient.search

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.lib.buildFtsQuery
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.lib.search.data.remote.RemoteCategory
import com.lanritec.mobileclient.lib.search.data.remote.RemoteResult
import net.sqlcipher.database.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The rules the search rests on: the FTS5 MATCH pattern built from a phrase, and the stand-in's results read back. */
class SearchRulesTest : AppTest() {
    @Test
    fun ftsPatternMatchesTermPrefixesInOrderAndQuotesSyntax() {
        val db = SQLiteDatabase.openOrCreateDatabase(File.createTempFile("fts", ".db").path, "key", null)
        db.execSQL("CREATE VIRTUAL TABLE t USING fts5(title, prefix='1 2')")
        listOf("Acme Corporation", "Corporate Acme", "Say \"not\" now").forEach { db.execSQL("INSERT INTO t (title) VALUES (?)", arrayOf(it)) }
        fun match(phrase: String) = db.rawQuery("SELECT title FROM t WHERE t MATCH ? ORDER BY title", arrayOf(phrase.buildFtsQuery()))
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(listOf("Acme Corporation"), match("acme corp"))
        assertEquals(listOf("Acme Corporation", "Corporate Acme"), match("corp"))
        // FTS5 operators and quotes in the phrase are plain text
        assertEquals(listOf("Say \"not\" now"), match("\"not"))
        db.close()
    }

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
        val remote = RemoteResult.jsonAdapter.fromJson(json)!!
        assertEquals("{\"k\":1}", remote[4].userInfo)
        val results = remote.mapNotNull { it.toSearchResult(config) }
        assertEquals(listOf("1", "2", "5"), results.map { it.id })
        assertEquals(listOf("Acme", "—", "Other"), results.map { it.title })
        assertEquals(listOf("Berlin · —", "Lyon", null), results.map { it.description })
        assertEquals(customers, results[0].category)
        assertTrue(results[1].category is RemoteCategory)
        assertEquals(listOf("icons/x", "icons/y"), results.drop(1).map { it.category.iconUrl })
    }
}
