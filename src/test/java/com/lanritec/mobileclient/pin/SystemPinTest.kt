/*
 * Checks the system PIN mode, in which the lock screen's confirm button sends the user to the
 * device's confirm-credential activity. The outcome of that activity decides whether the lock is
 * lifted. The tests make the shadowed keyguard report a screen lock and tap through confirm. They
 * then feed a result back with receiveResult and check whether the "pinFragment" tag is still
 * present.
 */
package com.lanritec.mobileclient.pin

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.view.View
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import splitties.init.appCtx

/** With the `system` PIN mode the device's own credential screen guards the app on return. */
class SystemPinTest : AppTest() {

    /** The device has a screen lock (PIN, pattern or password). */
    private fun lockDevice() = shadowOf(appCtx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

    /** Taps the lock screen's button; returns the confirm-credential request it started, if any. */
    private fun confirm(main: WebMainActivity): Intent? {
        // Tapping the confirm button starts the credential request; idling lets any posted launch
        // run.
        main.findViewById<View>(R.id.confirm_button).performClick()
        Login.idle()
        // Reads started-for-result requests in order until one has the confirm-credential action,
        // taking them off the queue so that a later call sees only new ones; returns null if none
        // matches.
        return generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.firstOrNull { it.action == KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL }
    }

    @Test
    fun confirmedDeviceCredentialUnlocksOnReturn() {
        Pin.use(PinMode.system)
        lockDevice()
        val first = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        // In system mode no lock screen appears right after sign-in.
        assertNull(Pin.fragment(first))

        val main = Pin.returnToApp()
        assertNotNull(Pin.fragment(main))
        val request = confirm(main)!!
        // The request's description extra is the app's device_lock_description string.
        assertEquals(appCtx.getString(R.string.device_lock_description), request.getCharSequenceExtra(KeyguardManager.EXTRA_DESCRIPTION))
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        assertNull(Pin.fragment(main))
    }

    @Test
    fun cancelledConfirmationKeepsTheLockAndCanBeRetried() {
        Pin.use(PinMode.system)
        lockDevice()
        val main = Pin.openMain()
        val request = confirm(main)!!
        // A second tap while the first request is still open starts no new request.
        assertNull(confirm(main))
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        // A cancelled result keeps the lock screen, and a new tap yields a fresh request that can
        // unlock.
        assertNotNull(Pin.fragment(main))
        shadowOf(main).receiveResult(confirm(main)!!, Activity.RESULT_OK, null)
        assertNull(Pin.fragment(main))
    }

    @Test
    fun deviceWithoutScreenLockUnlocksAtOnce() {
        Pin.use(PinMode.system)
        val main = Pin.openMain()
        assertNotNull(Pin.fragment(main))
        // Without a device screen lock, the tap starts no credential request and removes the lock
        // screen directly.
        assertNull(confirm(main))
        assertNull(Pin.fragment(main))
    }
}
