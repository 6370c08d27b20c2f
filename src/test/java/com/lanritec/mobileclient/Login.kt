package com.lanritec.mobileclient

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.sdk.exported.ExportedActivity
import com.lanritec.mobileclient.web.login.WebLoginActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Signing in as a user does, with the stand-in server as identity provider (use from an [AppTest]).
 * `Login.signIn()` opens the launcher activity, taps "Sign in", plays the browser's part (posts the user's name and
 * password to the authorize URL the app opened, as the stand-in's sign-in form does) and delivers the redirect to
 * [ExportedActivity]; it answers "yes" to the dialogs on the way (first sync size) and returns the intent the login
 * screen started next (the main activity). The steps are public for tests of the flow's error paths.
 */
object Login {
    const val USER = "ann"
    const val PASSWORD = "ann-pass-1"

    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in through the login screen ([login] if the app started one); returns the intent of the activity opened after sign-in. */
    fun signIn(user: String = USER, password: String = PASSWORD, login: Intent? = null): Intent {
        // The order is fixed: each step consumes the activity or intent that the step before it
        // started.
        tapSignIn(launch(login))
        val browser = openBrowser()
        // The !! fails the test when the server answers with a page instead of a redirect.
        deliver(browser, authorize(browser.url, user, password)!!)
        // The dialog is tapped on every poll, because it may show only after several looper runs.
        return await { confirmDialog(); shadowOf(app).nextStartedActivity }
    }

    /** Installs a browser the app knows and starts the launcher activity (the login screen), or the one [login] names. */
    fun launch(login: Intent? = null): Activity {
        // Without an activity that handles browsable http and https views, the app would find no
        // browser to open.
        val chrome = ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(chrome)
            addIntentFilterForActivity(chrome, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
        // setup() drives the activity to resumed; idle then runs what that queued.
        return Robolectric.buildActivity(WebLoginActivity::class.java, login).setup().get().also { idle() }
    }

    fun tapSignIn(login: Activity) {
        login.findViewById<View>(R.id.login_button).performClick()
    }

    /** The ExportedActivity the app started and the authorize URL it opened in the browser. */
    class Browser(val exported: ActivityController<ExportedActivity>, val url: Uri)

    /** Creates the ExportedActivity the app started; it opens the browser on the authorize URL. */
    fun openBrowser(): Browser {
        /**
         * The first started activity must be ExportedActivity. The one after it is the view intent
         * carrying the authorize URL.
         */
        val exported = nextStarted()
        assertEquals(ExportedActivity::class.java.name, exported.component?.className)
        val controller = Robolectric.buildActivity(ExportedActivity::class.java, exported).setup()
        return Browser(controller, nextStarted().data!!)
    }

    /** The browser's part: posts the sign-in form for [url]; returns the redirect, or null if the server showed a page. */
    fun authorize(url: Uri, user: String, password: String): Uri? {
        // The URL's query parameters become the form body. username and password are added last,
        // so they override parameters of the same name.
        val form = url.queryParameterNames.associateWith { url.getQueryParameter(it)!! } + mapOf("username" to user, "password" to password)
        val connection = URL(url.buildUpon().clearQuery().build().toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 3xx Location is returned to the caller instead of
        // being fetched.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { out ->
            out.write(form.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }.toByteArray())
        }
        return try {
            // Any 3xx counts as a redirect; any other status gives null.
            if (connection.responseCode / 100 == 3) Uri.parse(connection.getHeaderField("Location")) else null
        } finally {
            connection.disconnect()
        }
    }

    /** Leaves the browser with [redirect] as the phone does: the view intent resolves to ExportedActivity's new intent. */
    fun deliver(browser: Browser, redirect: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE)
        // Fails unless the manifest routes this redirect to ExportedActivity.
        assertEquals(ExportedActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        // Delivered as a new intent to the existing activity, not by starting a new one.
        browser.exported.newIntent(intent)
        idle()
    }

    /** Taps "yes" on the dialog the app shows, if one is showing (the first sync's size, a change of user). */
    fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
    }

    /** Waits (running the main looper) for the next activity the app starts. */
    fun nextStarted(): Intent = await { shadowOf(app).nextStartedActivity }

    /** Runs the main looper until [value] is not null, failing after [seconds]. */
    fun <T> await(seconds: Long = 30, value: () -> T?): T {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            idle()
            value()?.let { return it }
            // Checked after value(), so a value that arrives right at the deadline still counts.
            check(System.nanoTime() < end) { "nothing came in $seconds s" }
            // The pause lets background threads progress between looper runs.
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
