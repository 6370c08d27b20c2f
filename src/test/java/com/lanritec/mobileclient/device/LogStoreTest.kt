package com.lanritec.mobileclient.device

import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.sdk.log.LogLevel
import com.lanritec.mobileclient.sdk.log.Logger
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's logger keeps what passes the configured level (debug) in log_store.db and reads it back. */
class LogStoreTest : AppTest() {

    @Test
    fun storesMessagesAtTheConfiguredLevel() {
        // The whole test relies on the logger's configured level being DEBUG; the filtering checks
        // below assume it.
        assertEquals(LogLevel.DEBUG, Logger.getLevel())
        Logger.warning("LogStoreTest", "kept at warning")
        // VERBOSE is below DEBUG, so this message must not be stored; if it were, the set compared
        // below would hold three lines.
        LogLevel.VERBOSE.log("LogStoreTest", "below the level")
        Logger.debug("LogStoreTest", "kept at debug")
        // saves run concurrently: wait for both, in whatever order they land
        val lines = Login.await { messages(LogLevel.VERBOSE).takeIf { it.size >= 2 } }
        assertEquals(setOf("kept at warning", "kept at debug"), lines.toSet())
        assertEquals(listOf("kept at warning"), messages(LogLevel.WARNING))
    }

    /**
     * The range ends a second past now so that lines saved just before the query still fall inside
     * it. Only this test's tag is kept, and only the quoted message text is returned.
     */
    private fun messages(level: LogLevel) = Logger.historyOf(level.level, 0, System.currentTimeMillis() + 1000).use { lines ->
        lines.filter { "/LogStoreTest: " in it }.map { it.substringAfter(": \"").removeSuffix("\"") }.toList()
    }
}
