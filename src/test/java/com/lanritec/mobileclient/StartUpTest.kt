package com.lanritec.mobileclient

import android.view.View
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.login.WebLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The process starts the core and the application, and the launcher activity shows the login screen. */
class StartUpTest : AppTest() {

    @Test
    fun launcherShowsSignIn() {
        val activity = Robolectric.buildActivity(WebLoginActivity::class.java).setup().get()
        idle()
        val button = activity.findViewById<View>(R.id.login_button)
        assertTrue(button.isShown)
        // The core's server URL is compared as a string, so it must match the test server's base
        // URL exactly, trailing slash included.
        assertEquals(server.baseUrl(), PegaCoreHolder.pegaCore.getServerUrl().toString())
    }
}
