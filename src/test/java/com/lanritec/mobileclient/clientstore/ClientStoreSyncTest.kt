/*
 * Covers the first full synchronisation after sign-in and the delta synchronisations started from
 * the page. The companion's helpers are shared with other tests: signInAndSync walks through login
 * and the download-size dialog, and column reads the local store through ClientStoreManager. Page
 * cases queue rows with the `clientstore` bridge's addAction, then call start, and check both the
 * local tables and the server's state directory.
 */
package com.lanritec.mobileclient.clientstore

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files

/** The post-login gate runs the first (full) synchronisation; the page's `clientstore` queues actions and syncs the delta. */
class ClientStoreSyncTest : AppTest() {

    @Test
    fun loginAsksSizeThenSyncsTablesAndItems() {
        // signInAndSync returns only once the main activity starts, so the first sync has finished
        // before the queries below run.
        signInAndSync()
        assertEquals(listOf("C-1", "C-2", "C-3"), column("SELECT CustomerID FROM D_Customers ORDER BY 1"))
        assertEquals(listOf("1767225600000"), column("SELECT Due FROM D_Tasks WHERE TaskID = ?", "T-1"))
        // Items are synced alongside tables; the APP-RESOURCE item must carry the script's
        // content, not just exist.
        val item = ClientStoreManager.getInstance().managerService.getItem("APP-RESOURCE", "offline/app.js")
        assertTrue(item.content!!.contains("addEventListener"))
    }

    // before any sync (no change set yet) the status can be read and shows the starting state, SUCCEEDED
    @Test
    fun statusBeforeFirstSyncIsSucceeded() {
        // Nothing is signed in or started here, so the snapshot reflects a store that has never
        // synchronised.
        assertEquals(ClientStoreManagerService.LastEvent.SUCCEEDED, ClientStoreManager.getInstance().snapshot.lastEvent)
    }

    @Test
    fun pageQueuesActionAndSyncsDelta() {
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
        // Listeners are registered before the calls so that events fired during them are recorded
        // for awaitEvent and events.
        page.listen("clientstore", "actionadded")
        page.listen("clientstore", "synchronizationsucceeded")
        page.listen("clientstore", "synchronizationprogress")
        val row = mapOf("CustomerID" to "C-4", "Name" to "Hooli", "City" to "Palo Alto", "Active" to true)
        // The arguments are the action metadata (kind and table), the row, and an empty options
        // map.
        assertTrue(page.call("clientstore", "addAction", mapOf("action" to "upsertRow", "table" to "D_Customers"), row, mapOf<String, Any>()).await().resolved)
        page.awaitEvent("clientstore", "actionadded")
        assertTrue(page.call("clientstore", "start").await(20000).resolved)
        val done = page.awaitEvent("clientstore", "synchronizationsucceeded")
        // The login already ran the full sync, so this one must be a delta.
        assertEquals(false, (done.detail as Map<*, *>)["wasFullSync"])
        // The last progress event must report exactly 100 (delta 0.0).
        assertEquals(100.0, ((page.events("clientstore").last { it.type == "synchronizationprogress" }.detail as Map<*, *>)["progress"] as Number).toDouble(), 0.0)
        assertEquals(listOf("Hooli"), column("SELECT Name FROM D_Customers WHERE CustomerID = ?", "C-4"))
        // Four rows: the three from the first sync plus C-4.
        assertEquals(4, column("SELECT CustomerID FROM D_Customers").size)
    }

    /** An action queued before a sync that never reached the server is sent, once, when the server is back. */
    @Test
    fun actionQueuedBeforeFailedSyncReachesServerOnce() {
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
        val row = mapOf("CustomerID" to "C-4", "Name" to "Hooli", "City" to "Palo Alto", "Active" to true)
        assertTrue(page.call("clientstore", "addAction", mapOf("action" to "upsertRow", "table" to "D_Customers"), row, mapOf<String, Any>()).await().resolved)
        server.stop()
        // With the server down, start must reject, and the queued action stays pending.
        assertFalse(page.call("clientstore", "start").await(20000).resolved)
        server.restart()
        assertTrue(page.call("clientstore", "start").await(20000).resolved)
        assertEquals(listOf("Hooli"), column("SELECT Name FROM D_Customers WHERE CustomerID = ?", "C-4"))
        // Exactly one journal line mentions C-4, so the failed attempt neither reached the server
        // nor caused a duplicate send.
        assertEquals(1, Files.readAllLines(server.stateDir().resolve("actions.jsonl")).count { "C-4" in it })
    }

    companion object {
        /** Signs in, accepts the download-size dialog; returns the main activity's intent once the first sync is done. */
        fun signInAndSync(): Intent {
            Login.tapSignIn(Login.launch())
            val browser = Login.openBrowser()
            Login.deliver(browser, Login.authorize(browser.url, Login.USER, Login.PASSWORD)!!)
            // The nullable cast keeps Login.await polling until a dialog has been shown.
            val dialog = Login.await { ShadowDialog.getLatestDialog() as AlertDialog? }
            // The dialog's message must begin with the download-size estimate.
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("About 0.1 MB"))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The wait ends when the started activity's class is WebMainActivity; other started
            // intents are skipped.
            return Login.await(20) { Login.nextStarted().takeIf { it.component?.className == WebMainActivity::class.java.name } }
        }

        /**
         * Arguments bind to the `?` placeholders. List(c.count) advances the cursor before each
         * read, because the cursor starts before the first row. Column 0 is read as a string, with
         * SQL NULL giving null, and use closes the cursor.
         */
        fun column(sql: String, vararg args: String): List<String?> =
            ClientStoreManager.getInstance().query(sql, arrayOf(*args)).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
    }
}
