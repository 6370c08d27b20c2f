/*
 * Drives the app PIN through the real main activity under Robolectric, using only the Pin helper
 * to act on it. Pin.use must run before the activity is built so that the screen shown follows
 * that mode and length. The tests tap digit keys, then read the title, the dot row and whether the
 * "pinFragment" tag is still present. A sign-in intent leads to setup; a later return through the
 * launcher leads to an unlock screen. A wrong PIN shows up as an animation on the dots, which
 * Pin.settle lets finish before the next entry.
 */
package com.lanritec.mobileclient.pin

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.widget.TextView
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import splitties.init.appCtx

/** The app PIN is set up after the first sign-in, asked for on return, and a wrong one is refused. */
class AppPinTest : AppTest() {

    @Test
    fun pinIsSetUpAfterSignInAndAskedForOnReturn() {
        // Set before buildActivity so the setup screen's title carries this length.
        Pin.use(PinMode.app, length = 4)
        // A fresh sign-in intent opens the PIN screen in setup mode, asking for a new PIN rather
        // than an existing one.
        val first = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        assertEquals("Set up a 4-digit PIN", Pin.title(first))
        Pin.enter(first, "1234")
        assertEquals("Confirm your PIN", Pin.title(first))
        Pin.enter(first, "1234")
        // A matching second entry ends setup: the fragment is removed and PIN_state is stored in
        // the public preferences.
        assertNull(Pin.fragment(first))
        assertEquals("LOCK", PegaCoreHolder.pegaCore.publicPreferences.get("PIN_state"))

        // The launcher return opens a new main activity whose PIN screen is in unlock mode, with
        // an empty title.
        val main = Pin.returnToApp()
        assertEquals("", Pin.title(main))
        // A wrong PIN leaves the fragment in place and starts a shake animation on the dot row.
        Pin.enter(main, "4321")
        assertNotNull(Pin.dots(main).animation)
        // Runs the main looper for one second so the shake ends before the correct PIN is tapped.
        Pin.settle()
        assertNotNull(Pin.fragment(main))
        Pin.enter(main, "1234")
        assertNull(Pin.fragment(main))
    }

    @Test
    fun setUpTakesTheConfiguredLengthAndStartsAgainOnMismatch() {
        // With length 6 the dot row has six children, so four taps leave setup unfinished and two
        // more reach the confirm step.
        Pin.use(PinMode.app, length = 6)
        val main = Pin.openMain()
        assertEquals(6, Pin.dots(main).childCount)
        Pin.enter(main, "1234")
        assertEquals("Set up a 6-digit PIN", Pin.title(main))
        Pin.enter(main, "56")
        assertEquals("Confirm your PIN", Pin.title(main))
        // "123465" differs from the first entry "123456" in its last two digits, so setup starts
        // over with a shake instead of finishing.
        Pin.enter(main, "123465")
        assertEquals("Set up a 6-digit PIN", Pin.title(main))
        assertNotNull(Pin.dots(main).animation)
        Pin.settle()
        Pin.enter(main, "111111")
        assertEquals("Confirm your PIN", Pin.title(main))
        Pin.enter(main, "111111")
        assertNull(Pin.fragment(main))
        // The accepted PIN is stored under PIN_key_value exactly as the digits typed.
        assertEquals("111111", PegaCoreHolder.pegaCore.publicPreferences.get("PIN_key_value"))
    }

    @Test
    fun noConfiguredLengthShowsTooShortMessage() {
        // With length 0, opening with the showPin extra shows a snackbar while the PIN screen
        // stays up.
        Pin.use(PinMode.app, length = 0)
        val main = Pin.openMain()
        // The safe calls let a missing snackbar fail the assertEquals with null instead of
        // throwing.
        val text = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("The PIN is too short.", text?.text?.toString())
        assertNotNull(Pin.fragment(main))
    }

    @Test
    fun successfulBiometricPromptUnlocks() {
        Pin.use(PinMode.appWithBiometrics)
        // The shadowed keyguard must report itself secure, and the biometric manager must report a
        // usable strong authenticator.
        shadowOf(appCtx.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        Shadow.extract<ShadowBiometricManager>(appCtx.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val first = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        Pin.enter(first, "2468")
        Pin.enter(first, "2468")
        assertNull(Pin.fragment(first))
        // No biometric prompt appears during setup after sign-in; it comes only when the user
        // returns.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        val main = Pin.returnToApp()
        // The prompt is shown asynchronously, so this waits until the shadow reports a current
        // one.
        Login.await { ShadowBiometricPrompt.getCurrentPrompt() }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Unit.takeIf turns the condition into the non-null value that await waits for, once the
        // PIN screen is gone.
        Login.await { Unit.takeIf { Pin.fragment(main) == null } }
    }
}
