package com.lanritec.mobileclient.clientstore

import com.lanritec.mobile.offline.clientstore.ErrorCode
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.file.Files

/** A failed synchronisation goes to the event logger as a `PRPCClientStore` logbook (server mode ALL_FAILURES). */
class ClientStoreAnalyticsTest : AppTest() {

    @Test
    fun failedFirstSyncIsLogged() {
        // bob is not in the configured access group: the server refuses his synchronisation (403)
        Login.tapSignIn(Login.launch())
        val browser = Login.openBrowser()
        Login.deliver(browser, Login.authorize(browser.url, "bob", "bob-pass-2")!!)
        // Polls until the event log has a PRPCClientStore entry; until the file exists, each round
        // confirms the shown dialog and returns null to keep waiting.
        val entry = Login.await {
            val events = server.stateDir().resolve("events.jsonl")
            if (Files.exists(events)) Files.readAllLines(events).map { JSONObject(it).getJSONObject("entry") }
                .firstOrNull { it.optString("name").startsWith("PRPCClientStore") } else { Login.confirmDialog(); null }
        }
        val data = entry.toString()
        // Only the presence of the error-code key is checked, not its value.
        assertEquals(true, data.contains("\"pxClientErrorCode\""))
        assertEquals(true, data.contains("bob@mobileapp"))
    }
}
