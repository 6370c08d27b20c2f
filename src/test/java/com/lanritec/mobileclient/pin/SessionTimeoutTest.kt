package com.lanritec.mobileclient.pin

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.expiry.SessionTimeouts
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.RobolectricInternals
import java.time.Duration

/**
 * The inactivity and login timeouts of the configuration expire and bring the PIN screen back.
 * [SessionTimeouts] reads them once, when the process first uses it: each test starts it anew with its configuration
 * (its package is instrumented for that, which also gives these tests a sandbox of their own).
 */
@Config(instrumentedPackages = ["com.lanritec.mobileclient.lib.expiry"])
class SessionTimeoutTest : AppTest() {

    /** Signs in with the app PIN and these timeouts (seconds) and sets the PIN up: the app is unlocked. */
    private fun signedIn(inactivity: Int = 0, login: Int = 0): ActivityController<WebMainActivity> {
        Pin.use(PinMode.app, inactivityTimeout = inactivity, loginTimeout = login)
        // Re-runs the static initialisation of SessionTimeouts so it reads the timeouts configured
        // just above. This only works because its package is instrumented.
        RobolectricInternals.performStaticInitialization(SessionTimeouts::class.java)
        val main = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup()
        // The first entry sets the PIN up and the second confirms it.
        repeat(2) { Pin.enter(main.get(), PIN) }
        assertNull(Pin.fragment(main.get()))
        return main
    }

    /** The user leaves the app for [away] and comes back (the process lifecycle follows its only activity). */
    private fun leave(main: ActivityController<WebMainActivity>, away: Duration) {
        // The activity stops before the process does, and on return it resumes before the process
        // starts. The time away lies between the two process events.
        main.pause().stop()
        process(Lifecycle.Event.ON_STOP)
        shadowOf(main.get().mainLooper).idleFor(away)
        main.restart().resume()
        process(Lifecycle.Event.ON_START)
        idle()
    }

    /**
     * handleLifecycleEvent exists only on LifecycleRegistry, hence the cast.
     */
    private fun process(event: Lifecycle.Event) = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)

    @Test
    fun inactivityBeyondTheTimeoutAsksForThePin() {
        val main = signedIn(inactivity = 60)
        // Being away exactly as long as the timeout does not lock. One millisecond more does.
        leave(main, Duration.ofSeconds(60))
        assertNull(Pin.fragment(main.get()))
        leave(main, Duration.ofSeconds(60).plusMillis(1))
        assertNotNull(Pin.fragment(main.get()))
        Pin.enter(main.get(), PIN)
        assertNull(Pin.fragment(main.get()))
    }

    @Test
    fun loginTimeoutAsksForThePinWhileInUse() {
        val main = signedIn(login = 300)
        // The login timeout runs while the app is in use: 299 of 300 seconds keep it unlocked, and
        // the 300th locks it.
        shadowOf(main.get().mainLooper).idleFor(Duration.ofSeconds(299))
        assertNull(Pin.fragment(main.get()))
        shadowOf(main.get().mainLooper).idleFor(Duration.ofSeconds(1))
        assertNotNull(Pin.fragment(main.get()))
        Pin.enter(main.get(), PIN)
        // Unlocking starts the login timeout again, so 299 seconds later the app is still
        // unlocked.
        shadowOf(main.get().mainLooper).idleFor(Duration.ofSeconds(299))
        assertNull(Pin.fragment(main.get()))
    }

    private companion object {
        /**
         * The same PIN sets up, confirms and unlocks.
         */
        const val PIN = "1234"
    }
}
