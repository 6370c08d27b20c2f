/*
 * Shows a lock screen that unlocks either through a biometric prompt, started as soon as the view
 * exists, or through the system device-credential screen, started by the confirm button. Both
 * paths end in publishUnlocked, which dispatches an unlock event on EventBus. The credential
 * screen's result comes back through onActivityResult and is matched by the companion's request
 * code. credentialPending is set when that screen is launched and cleared when its result arrives,
 * so repeated taps never start a second screen. onDestroyView restores the activity's default
 * status bar colors.
 */
package com.lanritec.mobileclient.lib.pin

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.biometric.BiometricPrompt
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanritec.mobileclient.lib.ColorRes
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.LayoutRes
import com.lanritec.mobileclient.lib.MainPinObserver
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.pin.biometric.BiometricPromptWrapper
import com.lanritec.mobileclient.lib.ui.setDefaultStatusBarColors
import com.lanritec.mobileclient.lib.ui.setStatusBarColors
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.utils.RequestCodeGenerator
import splitties.init.appCtx

/**
 * Fragment responsible for presenting lock screen, allowing user to authenticate using system pin
 * or biometrics. In case of successful authentication it dispatches
 * [MainPinObserver.UnlockEvent] event.
 */
internal class SystemPinFragment : Fragment() {

    /**
     * True from launching the credential screen until its result is delivered;
     * startDeviceCredentialPrompt returns early while it is set.
     */
    private var credentialPending = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_system_pin, container, false)
    }

    override fun onDestroyView() {
        // Resets the colors while the activity is still reachable, so the host does not keep this
        // screen's bar colors after the view is gone.
        requireActivity().setDefaultStatusBarColors()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        val appName = activity.getString(StringRes.app_name)

        view.findViewById<Button>(IdRes.confirm_button).setOnClickListener {
            startDeviceCredentialPrompt(appName, activity)
        }

        // A no-op listener makes the root view clickable, so taps on empty areas of the lock
        // screen are consumed here.
        view.setOnClickListener(EmptyClickListener)

        // Without a secure keyguard and a strong biometric, the method stops here, and the confirm
        // button is the only way to unlock.
        if (!BiometricPromptWrapper.canUseBiometricUnlock(context))
            return

        // Only success is overridden; errors, cancellation and failed attempts use the base
        // callback's empty handlers and change nothing here.
        BiometricPromptWrapper.show(context, object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                publishUnlocked()
        })

        applySystemBarColors()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code is the companion's value, so results for any other request are ignored.
        if (requestCode == deviceLockRequestCode) {
            // Cleared for every result code, so after a cancel the button can launch the screen
            // again.
            credentialPending = false

            when (resultCode) {
                Activity.RESULT_OK -> {
                    publishUnlocked()
                }
                Activity.RESULT_CANCELED -> {
                    Logger.info("SystemPinFragment", "User cancelled device lock request.")
                }
                else -> {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Both the biometric path and the credential path end here.
     */
    private fun publishUnlocked() {
        EventBus.dispatch(MainPinObserver.UnlockEvent())
    }

    private fun applySystemBarColors() {
        val mainActivity = requireActivity()

        // Colors are resolved against the fragment context's theme; a null context passes a null
        // theme.
        val statusBarColor = ResourcesCompat.getColor(resources, ColorRes.status_bar_color, context?.theme)
        val navBarColor = ResourcesCompat.getColor(resources, ColorRes.navigation_bar_color, context?.theme)

        mainActivity.window.setStatusBarColors(statusBarColor, navigationBarColor = navBarColor)
    }

    @Suppress("DEPRECATION")
    private fun startDeviceCredentialPrompt(appName: String, activity: FragmentActivity) {
        if (credentialPending) return

        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val deviceLockLauncherDescription = appCtx.getString(StringRes.device_lock_description)
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(
            appName,
            deviceLockLauncherDescription
        )

        // The keyguard returns no intent when no PIN, pattern or password is set, and that case is
        // treated as unlocked.
        if (intent == null) {
            publishUnlocked()
            return
        }

        // Set before launching, so a second tap before the result arrives is ignored.
        credentialPending = true
        startActivityForResult(intent, deviceLockRequestCode)
    }

    internal companion object {
        fun newInstance(): SystemPinFragment = SystemPinFragment()
        /**
         * Computed once when the companion is initialized, from RequestCodeGenerator under the
         * "DeviceLock" key.
         */
        private val deviceLockRequestCode = RequestCodeGenerator.getRequestCode("DeviceLock")
    }

    private object EmptyClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            // intentionally empty
        }
    }
}
