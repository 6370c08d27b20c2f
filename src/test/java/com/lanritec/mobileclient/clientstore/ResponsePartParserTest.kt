/*
 * Checks how ResponsePartParser reads one part from a stream. The helpers build each part as a
 * decimal length followed by a JSON header, then parse it through a BufferedChunkReader. Typed
 * parts, end of stream, unknown types, trailing text and truncated streams are covered.
 */
package com.lanritec.mobileclient.clientstore

import com.lanritec.mobile.offline.clientstore.batch.FullSyncBaseCommand
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader
import com.lanritec.mobile.offline.clientstore.response.ResponsePartParser
import com.lanritec.mobile.offline.clientstore.sync.replication.ErrorMessageResponsePart
import com.lanritec.mobile.offline.clientstore.sync.replication.UnknownErrorResponsePart
import com.lanritec.mobile.offline.clientstore.transport.http.JsonException
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException
import com.lanritec.mobileclient.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The part stream's headers: length-prefixed JSON objects dispatched on responsePartType. */
class ResponsePartParserTest : AppTest() {
    /**
     * Prefixes the header's character count; for example, "{}" becomes "2{}". All headers here are
     * ASCII, so this equals the byte count.
     */
    private fun part(header: String) = "${header.length}$header"
    private fun reader(stream: String) = BufferedChunkReader(stream.byteInputStream(), Charsets.UTF_8)
    private fun read(stream: String) = ResponsePartParser.readResponsePart(reader(stream), 0)

    @Test
    fun commandsOfTheServer() {
        // numberOfItems is sent as the string "7" and still comes back as the int 7.
        val full = read(part("""{"responsePartType":"fullSyncCommand","numberOfItems":"7","smartStamp":42,"accessGroupVersionTimestamp":42}""")) as FullSyncBaseCommand
        assertEquals(7, full.numberOfItems)
        assertEquals(42L, full.smartStamp)
        assertTrue(read(part("""{"responsePartType":"resetCommand"}""")) is UnknownErrorResponsePart)
        val failure = read(part("""{"responsePartType":"handleServerFailureCommand","errorMessage":"db \"down\" \u00e9"}"""))
        assertEquals("db \"down\" é", (failure as ErrorMessageResponsePart).errorMessage)
    }

    @Test
    fun endsAndBrokenStreams() {
        // An empty stream is the end: null, not an error.
        assertNull(read(""))
        // Type names are matched case-sensitively, so the lowercase spelling is rejected.
        assertThrows(JsonException::class.java) { read(part("""{"responsePartType":"fullsynccommand","numberOfItems":"1"}""")) }
        assertThrows(JsonException::class.java) { read(part("""{"responsePartType":"batchCUD","ctip":"1"}""")) }
        // The declared length also covers " {}", and text after the object within a part is
        // rejected.
        assertThrows(JsonException::class.java) { read(part("""{"responsePartType":"resetCommand"} {}""")) }
        // The header has 35 characters but claims 40, so the stream ends too early.
        assertThrows(NetworkException::class.java) { read("""40{"responsePartType":"resetCommand"}""") }
    }
}
