/*
 * Decides whether the main activity must be covered by a PIN screen, and removes it once the user
 * unlocks. On create, it picks PIN setup, immediate unlock or PIN entry from the configured
 * PinMode and the requiresPin flag. A timeout event, kept sticky on the EventBus, shows the PIN
 * again, but only while the activity is started; otherwise onStart picks it up later. An
 * UnlockEvent removes the fragment, which is found by a shared tag.
 */
package com.lanritec.mobileclient.lib

import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.pin.ApplicationPinFragment
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.lib.pin.SystemPinFragment
import com.lanritec.mobileclient.lib.expiry.ExpiryListener as TimeoutEvent
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.utils.Marker

/**
 * When requiresPin is false and no setup is pending, onCreate posts an unlock immediately instead
 * of showing a PIN.
 */
internal class MainPinObserver(private val requiresPin: Boolean) : DefaultLifecycleObserver {

    /**
     * This observer subscribes to its own event, so dispatching it from any code removes the PIN
     * fragment.
     */
    class UnlockEvent : Marker

    /**
     * Set in onCreate; every other callback assumes onCreate ran first.
     */
    private lateinit var mainActivity: MainActivity

    /**
     * Lazy, so ContainerConfigManager must hold a configuration by first use, which
     * BaseApplication.onCreate provides.
     */
    private val pinMode: PinMode by lazy { ContainerConfigManager.getContainerConfiguration().authentication.pinMode }

    // Adds the PIN fragment on the UI thread unless one is already shown
    private fun showFragment(fragment: Fragment) {
        val activity = mainActivity
        activity.runOnUiThread {
            // The tag check stops a second PIN fragment from stacking when onCreate and a timeout
            // both try to show one.
            if (activity.supportFragmentManager.findFragmentByTag(PIN_FRAGMENT_TAG) == null) {
                activity.supportFragmentManager.commit {
                    add(android.R.id.content, fragment, PIN_FRAGMENT_TAG)
                }
            }
        }
    }

    /**
     * True only for the two app PIN modes while the saved state is SETUP; system and none never
     * need setup.
     */
    private fun needsPinSetup(): Boolean {
        return (pinMode == PinMode.app || pinMode == PinMode.appWithBiometrics) &&
                ApplicationPinFragment.getSavedState() == ApplicationPinFragment.Companion.State.SETUP
    }

    override fun onCreate(owner: LifecycleOwner) {
        // The cast on the next line throws if owner is not a MainActivity, even when assertions
        // are disabled.
        assert(owner is MainActivity)
        mainActivity = owner as MainActivity

        // These subscriptions are paired with the unsubscribes in onDestroy.
        EventBus.subscribe(TimeoutEvent::class.java, this::onTimeout)
        EventBus.subscribe(UnlockEvent::class.java, this::onPinUnlockEvent)

        // Pending setup takes precedence over requiresPin, so setup is shown even when no PIN is
        // required.
        if (needsPinSetup()) {
            Logger.debug("MainPinObserver", "Showing PIN with PinMode set to '$pinMode'.")
            showFragment(ApplicationPinFragment.newInstance())
        } else if (!requiresPin) {
            Logger.debug("MainPinObserver", "Not showing PIN, posting UnlockEvent.")
            postUnlockEvent()
        } else {
            showPin()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        EventBus.unsubscribe(TimeoutEvent::class.java, this::onTimeout)
        EventBus.unsubscribe(UnlockEvent::class.java, this::onPinUnlockEvent)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Consumes a timeout that arrived while the activity was stopped, when onTimeout only
        // logged.
        onTimeoutPassed()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    private fun onTimeout(event: TimeoutEvent) {
        // Below STARTED, the sticky event is left in place for onStart to consume.
        if (!mainActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Logger.debug("MainPinObserver", "Timeout has passed but activity is not started. Waiting")
        } else {
            onTimeoutPassed()
        }
    }

    private fun onPinUnlockEvent(event: UnlockEvent) {
        Logger.debug("MainPinObserver", "User unlocked application.")
        removePinFragment()
    }

    private fun onTimeoutPassed() {
        // The sticky event acts as a pending flag; removing it before showing means one timeout
        // shows the PIN once.
        if (EventBus.getStickyEvent(TimeoutEvent::class.java) != null) {
            EventBus.removeSticky(TimeoutEvent::class.java)
            Logger.debug("MainPinObserver", "Timeout has passed. Show PIN")
            showPin()
        }
    }

    private fun postUnlockEvent() {
        EventBus.dispatch(UnlockEvent())
    }

    private fun removePinFragment() {
        mainActivity.supportFragmentManager.findFragmentByTag(PIN_FRAGMENT_TAG)
            ?.let {
                mainActivity.supportFragmentManager.commit { remove(it) }
            }
    }

    private fun showPin() {
        Logger.debug("MainPinObserver", "Showing PIN with PinMode set to '$pinMode'.")
        showFragment(
            when (pinMode) {
                // With PinMode.none, this returns from showPin after posting the unlock, so
                // showFragment is never called.
                PinMode.none -> return postUnlockEvent()
                PinMode.app, PinMode.appWithBiometrics -> ApplicationPinFragment.newInstance()
                PinMode.system -> SystemPinFragment.newInstance()
            }
        )
    }

    companion object {
        private const val PIN_FRAGMENT_TAG = "pinFragment"
    }
}
