package com.lanritec.mobileclient.device

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment

/** J29 (beyond auth/OidcLoginTest's files): a new user's sign-in also wipes the old user's databases and settings; cancelling keeps them. */
class UserChangeWipeTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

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
    fun confirmingWipesDatabasesAndSettings() {
        leaveBobsData()
        signInAsAnnAndAnswer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(WebMainActivity::class.java.name, Login.await { Login.confirmDialog(); shadowOf(app).nextStartedActivity }.component?.className)
        assertFalse("bob.db" in app.databaseList())
        assertNull(PegaCoreHolder.pegaCore.publicPreferences.get("bob_setting"))
    }

    @Test
    fun cancellingKeepsTheOldUsersData() {
        leaveBobsData()
        signInAsAnnAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue("bob.db" in app.databaseList())
        assertEquals("on", PegaCoreHolder.pegaCore.publicPreferences.get("bob_setting"))
        assertEquals("bob@mobileapp", PegaCoreHolder.pegaCore.preferences.getString("subject_key"))
    }
}
