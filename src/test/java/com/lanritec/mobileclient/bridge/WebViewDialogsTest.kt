/*
 * Calls the WebView's chrome and view clients directly, as the WebView would, and answers the
 * dialogs the app shows through Robolectric's dialog shadows. Answers that reach a JsResult are
 * caught by the Answer receiver. A cancellation is read from the JsResult shadow instead, which
 * only records it. External links and geolocation prompts are checked through the intents the app
 * starts on the application, and the started activity is then built by hand.
 */
package com.lanritec.mobileclient.bridge

import android.Manifest
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.permissions.PermissionRequesterActivity
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The page's alert/confirm/prompt dialogs, its external links and its permission requests. */
class WebViewDialogsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each call opens a new WebMainActivity without signing in.
     */
    private fun openPage() = Page.of(Robolectric.buildActivity(WebMainActivity::class.java).setup().get())

    /** A JsResult as the WebView hands it to the chrome client; [answer] completes with the page's answer. */
    private class Answer : JsResult.ResultReceiver {
        // The future completes with the confirmed flag and, for a prompt, the entered text. Alerts
        // and confirms give null text.
        val answer = CompletableFuture<Pair<Boolean, String?>>()
        override fun onJsResultComplete(result: JsResult) {
            answer.complete(result.result to (result as? JsPromptResult)?.stringResult)
        }
    }

    /**
     * Clicks a button on the latest dialog, then drains the main looper so the click's handler has
     * answered before the test reads the result.
     */
    private fun button(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick().also { shadowOf(android.os.Looper.getMainLooper()).idle() }

    @Test
    fun alertConfirmAndPromptAnswerThePage() {
        val page = openPage()
        val chrome = shadowOf(page.webView).webChromeClient
        val alert = Answer()
        chrome.onJsAlert(page.webView, null, "Saved", JsResult(alert))
        button(AlertDialog.BUTTON_POSITIVE)
        // An alert answers true with no text. Every get waits at most one second, so a dialog that
        // never answers fails the test instead of hanging it.
        assertEquals(true to null, alert.answer.get(1, TimeUnit.SECONDS))

        val confirm = Answer()
        chrome.onJsConfirm(page.webView, null, "Delete?", JsResult(confirm))
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(true, confirm.answer.get(1, TimeUnit.SECONDS).first)
        // Robolectric's JsResult shadow only records cancel() (it never wakes the receiver), so read it there.
        val declined = JsResult(Answer())
        chrome.onJsConfirm(page.webView, null, "Delete?", declined)
        button(AlertDialog.BUTTON_NEGATIVE)
        // The negative button cancels the confirm, as the shadow records.
        assertTrue(shadowOf(declined).wasCancelled())

        val prompt = Answer()
        chrome.onJsPrompt(page.webView, null, "Name?", "Ann", JsPromptResult(prompt))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth-first and returns the first EditText, which is the
        // prompt's input field.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        // The default value Ann is replaced with Bob before confirming, so the answer shows the
        // edit.
        edit(dialog.window!!.decorView)!!.setText("Bob")
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(true to "Bob", prompt.answer.get(1, TimeUnit.SECONDS))
        // Back (or a tap outside) cancels the prompt.
        val dismissed = JsPromptResult(Answer())
        chrome.onJsPrompt(page.webView, null, "Name?", "Ann", dismissed)
        // Cancelling the dialog cancels the prompt's result.
        ShadowDialog.getLatestDialog().cancel(); idle()
        assertTrue(shadowOf(dismissed).wasCancelled())
    }

    @Test
    fun externalLinksOpenInTheBrowser() {
        val page = openPage()
        val external = Uri.parse("https://example.org/help")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, external),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val client = shadowOf(page.webView).webViewClient
        // Returning true means the WebView does not load the link itself; instead the app starts a
        // VIEW intent, which is the next started activity.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, external.toString()))
        assertEquals(external, shadowOf(app).nextStartedActivity.data)

    }

    @Test
    fun geolocationPromptAsksForPermission() {
        // The loop runs the same prompt twice, once granting and once denying, each time on a
        // fresh page.
        for (granted in listOf(true, false)) {
            val page = openPage()
            val answer = CompletableFuture<Boolean>()
            shadowOf(page.webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://x", GeolocationPermissions.Callback { _, allow, _ -> answer.complete(allow) })
            val request = page.waitFor(5000, "permission request") { shadowOf(app).nextStartedActivity }
            // The permission requester is built from the intent the app started, because the next
            // line reads what that activity asked for.
            val requester = Robolectric.buildActivity(PermissionRequesterActivity::class.java, request).setup().get()
            val asked = shadowOf(requester).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
            // Granting on the shadow application makes the app's permission check agree with the
            // result array passed below.
            if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
            val results = IntArray(asked.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
            // The callback's allow flag has to follow the choice made in this round.
            assertEquals(granted, page.waitFor(5000, "geolocation answer") { answer.getNow(null) })
            // The permissions are revoked again, so the denying round starts with nothing granted.
            shadowOf(app).denyPermissions(*asked.requestedPermissions)
        }
    }
}
