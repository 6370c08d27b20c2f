package com.lanritec.mobileclient.device

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.model.Action
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.clientstore.ClientStoreSyncTest
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment

/** Beyond auth/OidcLoginTest's files, a new user's sign-in also wipes the old user's databases and settings; cancelling keeps them. */
class UserChangeWipeTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Leaves an earlier user's traces in three places a wipe reaches: the subject in the
     * preferences, a public setting, and a database file.
     */
    private fun leaveBobsData() {
        PegaCoreHolder.pegaCore.preferences.putString("subject_key", "bob@mobileapp")
        PegaCoreHolder.pegaCore.publicPreferences.put("bob_setting", "on")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bob.db"), null).close()
    }

    private fun signInAsAnnAndAnswer(button: Int) {
        val login = Login.launch()
        Login.tapSignIn(login)
        val browser = Login.openBrowser()
        Login.deliver(browser, Login.authorize(browser.url, Login.USER, Login.PASSWORD)!!)
        (Login.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog).getButton(button).performClick()
        Login.idle()
    }

    @Test
    fun otherUserAfterExpiredSessionGetsAWipedStore() {
        // This sign-in is ann's, so the store opened here and its key are hers.
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        // ann's own data: a change she queues in her open client store, and the store's key in the settings
        ClientStoreManager.getInstance().managerService.addAction(Action(mapOf("action" to "upsertRow", "table" to "D_Customers"), mapOf("CustomerID" to "C-4", "Name" to "Hooli"), false, false, false))
        val annsKey = PegaCoreHolder.pegaCore.publicPreferences.get("clientStore_databaseEncryptionKey")!!
        // her session ends: the refresh on the next 401 fails and the login screen opens
        endSession()
        // This request only provokes the 401 and the failed refresh; its response is not read.
        PegaCoreHolder.pegaCore.authClient.newCall(Request.Builder().url(server.baseUrl() + "oauthclients/v1/userinfo/json").build()).execute().close()
        val login = Login.await { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == WebLoginActivity::class.java.name } }
        // cara signs in and confirms the change of user; her first sync fills a new store
        assertEquals(WebMainActivity::class.java.name, Login.signIn("cara", "cara-pass-3", login).component?.className)
        // The new store holds only the server's three customers, so ann's queued C-4 is gone.
        assertEquals(listOf("C-1", "C-2", "C-3"), ClientStoreSyncTest.column("SELECT CustomerID FROM D_Customers ORDER BY 1"))
        // A different key shows the store was created anew rather than reopened.
        assertNotEquals(annsKey, PegaCoreHolder.pegaCore.publicPreferences.get("clientStore_databaseEncryptionKey"))
    }

    @Test
    fun cancellingKeepsTheOldUsersData() {
        leaveBobsData()
        // BUTTON_NEGATIVE is the cancel answer, so every check after it expects bob's data
        // unchanged.
        signInAsAnnAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue("bob.db" in app.databaseList())
        assertEquals("on", PegaCoreHolder.pegaCore.publicPreferences.get("bob_setting"))
        assertEquals("bob@mobileapp", PegaCoreHolder.pegaCore.preferences.getString("subject_key"))
    }
}
