/*
 * Checks two parts of the list component without a screen: PropertyPath lookups on nested maps,
 * and ListResponseParser turning a list source's JSON into ListItems. The parser walks pxResults,
 * and a RemoteListItemAdapter formats each row. The ListConfiguration names the row fields that
 * feed title, status and description and gives each field a type. The LocaleConfiguration decides
 * separators and date formats.
 */
package com.lanritec.mobileclient.list

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.lib.configuration.LocaleConfiguration
import com.lanritec.mobileclient.lib.list.ListConfiguration
import com.lanritec.mobileclient.lib.list.ListResponseParser
import com.lanritec.mobileclient.lib.list.PropertyPath
import com.lanritec.mobileclient.lib.list.RemoteListItemAdapter
import com.lanritec.mobileclient.lib.list.get
import com.squareup.moshi.Moshi
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the list rests on: property paths, and the list source's `pxResults` read into formatted rows. */
class ListRulesTest : AppTest() {
    @Test
    fun propertyPathsReadNestedValuesWithOneBasedIndexes() {
        // Lines is a list and Tags a map, and the same parenthesis syntax indexes both: by
        // one-based position for a list, by key for a map.
        val row = mapOf<String, Any>("Name" to "Ann", "Address" to mapOf("Lines" to listOf("Main St 1", "Floor 2")),
            "Tags" to mapOf("x" to "by key"))
        // The path is normalised: a leading dot is added, and the one-based index 2 becomes the
        // zero-based segment 1. That is why Lines(2) reads the second line.
        assertEquals(".Address.Lines.1", PropertyPath("Address.Lines(2)").toString())
        assertEquals("Floor 2", row[PropertyPath("Address.Lines(2)")])
        assertEquals("Ann", row[PropertyPath(".Name")])
        assertEquals("by key", row[PropertyPath("Tags(x)")])
        // An index past the end, and a segment that reaches through a plain string value, both
        // give null rather than throwing.
        assertNull(row[PropertyPath("Address.Lines(3)")])
        assertNull(row[PropertyPath("Name.First")])
    }

    @Test
    fun listSourceRowsAreFormattedByFieldType() {
        val config = ListConfiguration(mapOf(
            "source" to mapOf("id" to "D_Tasks", "type" to "datapage"),
            "content" to mapOf("title" to mapOf("source" to "Subject"), "status" to mapOf("source" to "Info.Status"),
                "description" to listOf(mapOf("source" to "Due", "type" to "datetime"), mapOf("source" to "Hours", "type" to "decimal"),
                    mapOf("source" to "Count", "type" to "integer"), mapOf("source" to "Missing")))))
        // In the expected text the first two arguments act as decimal and grouping separators:
        // 1234.5 becomes 1.234,5 and 1234567 becomes 1.234.567.
        val locale = LocaleConfiguration(",", ".", "de", "dd.MM.yyyy", "dd.MM.yyyy HH:mm", "HH:mm", "Europe/Berlin")
        val parser = ListResponseParser(Moshi.Builder().add(RemoteListItemAdapter(config, locale)).build())
        // The second row has a null Subject and none of the description fields, so it tests every
        // placeholder.
        val body = """{"pxPageCount":"1","pxResults":[{"Subject":"Install router","Info":{"Status":"Open"},"Due":"20260101T000000.000",
            "Hours":"1234.5","Count":"1234567"},{"Subject":null}],"pzStatus":"valid"}""".toResponseBody()
        val items = parser.fromJson(body).toList()
        // A null title is shown as the placeholder, like any missing value.
        assertEquals(listOf("Install router", "——"), items.map { it.title })
        // Description parts are joined with " · ", and the absent Missing field becomes a
        // placeholder in its slot. The midnight datetime value appears at 01:00, shifted into the
        // locale's Europe/Berlin zone.
        assertEquals("01.01.2026 01:00 · 1.234,5 · 1.234.567 · ——", items[0].description)
        assertEquals("Open", items[0].status)
        // When no description field is present, the whole description is a single placeholder, not
        // four joined ones.
        assertEquals("——", items[1].description)
        // userInfo carries the raw row as JSON, so fields the row does not display can still be
        // read back from it.
        assertEquals("Install router", Moshi.Builder().build().adapter(Map::class.java).fromJson(items[0].userInfo!!)!!["Subject"])
    }

    // An empty or malformed date / number value shows the placeholder instead of failing the whole list.
    @Test
    fun malformedDateAndNumberValuesShowPlaceholders() {
        val config = ListConfiguration(mapOf("source" to mapOf("id" to "D_Tasks", "type" to "datapage"),
            "content" to mapOf("title" to mapOf("source" to "Subject"), "description" to listOf(mapOf("source" to "Due", "type" to "datetime"),
                mapOf("source" to "Hours", "type" to "decimal"), mapOf("source" to "Count", "type" to "integer")))))
        val locale = LocaleConfiguration(",", ".", "de", "dd.MM.yyyy", "dd.MM.yyyy HH:mm", "HH:mm", "Europe/Berlin")
        val parser = ListResponseParser(Moshi.Builder().add(RemoteListItemAdapter(config, locale)).build())
        // Unlike the absent fields above, these values are present but empty or unparsable. Each
        // still takes its own placeholder slot, and the next row formats normally.
        val body = """{"pxResults":[{"Subject":"Broken","Due":"","Hours":"n/a","Count":""},
            {"Subject":"Fine","Due":"20260101T000000.000","Hours":"2.5","Count":"7"}]}""".toResponseBody()
        val items = parser.fromJson(body).toList()
        assertEquals(listOf("—— · —— · ——", "01.01.2026 01:00 · 2,5 · 7"), items.map { it.description })
    }
}
