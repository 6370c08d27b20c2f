/*
 * Sends a VIEW intent with a custom-scheme link to ExportedActivity while no one is signed in, and
 * expects the login activity to start next. After sign-in the main activity's page listens for the
 * "openurl" event on "__application". The url in that event's detail map must equal the original
 * link string.
 */
package com.lanritec.mobileclient.portal

import android.content.Intent
import android.net.Uri
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.exported.ExportedActivity
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** A deep link that arrives while the app is not running starts it and reaches the portal after sign-in. */
class DeepLinkTest : AppTest() {

    @Test
    fun deepLinkOnColdStartReachesPortalAfterSignIn() {
        // The %20 stays encoded, since the event's url is compared with this exact string.
        val link = "com.lanritec.mobileclient.web://openAssignment?id=ASSIGN-WORKLIST%20A-1"
        Robolectric.buildActivity(ExportedActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        assertEquals(WebLoginActivity::class.java.name, Login.nextStarted().component?.className)

        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
        page.listen("__application", "openurl")
        assertEquals(link, (page.awaitEvent("__application", "openurl").detail as Map<*, *>)["url"])
    }
}
