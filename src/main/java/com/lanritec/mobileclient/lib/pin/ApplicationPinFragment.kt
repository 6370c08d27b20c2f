/*
 * Shows a PIN keypad that either sets up an application PIN in two matching entries or checks an
 * entered PIN against the stored one, with an optional biometric prompt. Digit, backspace and
 * logout taps all go through onKeyClick. Digits build up in enteredPin, and each change redraws
 * the dots and toggles the backspace and biometric keys. pinState, read once from public
 * preferences, picks LOCK or SETUP handling for a PIN that reaches pinLength digits. Unlocking,
 * whether by PIN or by biometrics, dispatches a MainPinObserver.UnlockEvent on the EventBus. Views
 * are bound in onViewCreated, so every helper that touches a view must run after it.
 */
package com.lanritec.mobileclient.lib.pin

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.lanritec.mobileclient.lib.AttrIds
import com.lanritec.mobileclient.lib.ColorRes
import com.lanritec.mobileclient.lib.DimenIds
import com.lanritec.mobileclient.lib.DrawableIds
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.LayoutRes
import com.lanritec.mobileclient.lib.MainPinObserver
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.pin.biometric.BiometricPromptWrapper
import com.lanritec.mobileclient.lib.ui.withNewMaterialLook
import com.lanritec.mobileclient.lib.ui.setDefaultStatusBarColors
import com.lanritec.mobileclient.lib.ui.setStatusBarColors
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus

/**
 * Lifecycle order matters here: onCreate warns about a bad PIN length, onViewCreated binds and
 * wires the views, and onResume offers biometrics.
 */
class ApplicationPinFragment : Fragment() {

    private lateinit var pinButtons: Array<TextView>
    private lateinit var backspaceButton: ImageButton
    private lateinit var biometricButton: ImageButton
    private lateinit var logoutButton: ImageButton
    private lateinit var fragmentLayout: ConstraintLayout
    private lateinit var dotsLayout: LinearLayout
    private lateinit var titleView: TextView

    private var statusBarColor: Int = 0
    private var activeDotColor: Int = 0
    private var inactiveDotColor: Int = 0

    /**
     * Holds one character per digit tap. It is emptied after the first setup entry and when a
     * shake animation ends.
     */
    private val enteredPin = StringBuilder()
    /**
     * Read from the container configuration on first use. It sets both the number of dots drawn
     * and the length at which an entry counts as complete.
     */
    private val pinLength by lazy {
        ContainerConfigManager.getContainerConfiguration().authentication.pinLength
    }
    private val pinMode by lazy {
        ContainerConfigManager.getContainerConfiguration().authentication.pinMode
    }
    /**
     * Read only once for each fragment instance, so saving LOCK in handleSetupStep does not change
     * it for this screen.
     */
    private val pinState by lazy { getSavedState() }
    /**
     * Empty means setup is still on its first entry. Otherwise it holds the first entry until the
     * confirmation is compared against it.
     */
    private var setupPin: String = ""
    private val authCallback by lazy { AuthCallback() }
    /**
     * Lets the biometric key avoid launching a second prompt. AuthCallback errors and unlock()
     * clear it.
     */
    private var biometricPending = false
    /**
     * Once a lockout error sets this, checkEmptyPin stops showing the biometric key for the rest
     * of this instance.
     */
    private var biometricLockedOut = false

    /**
     * Declared inner so its callbacks can update the fragment's flags and views directly.
     */
    inner class AuthCallback : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            biometricPending = false
            Logger.debug("ApplicationPinFragment",
                "BiometricPrompt error: $errString (code $errorCode)")
            // A lockout, temporary or permanent, hides the biometric key. Any other error, such as
            // a cancel, shows the key again so the user can retry.
            if (errorCode == BiometricPrompt.ERROR_LOCKOUT ||
                errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                biometricLockedOut = true
                biometricButton.visibility = View.INVISIBLE
            } else {
                biometricButton.visibility = View.VISIBLE
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            unlock()
        }
    }


    companion object {
        enum class State {
            LOCK,
            SETUP
        }

        fun newInstance(): ApplicationPinFragment {
            return ApplicationPinFragment()
        }

        /**
         * A missing key defaults to SETUP. valueOf throws IllegalArgumentException if the stored
         * text is neither LOCK nor SETUP.
         */
        fun getSavedState(): State {
            val value = PegaCoreHolder.getPegaCore().publicPreferences
                .get("PIN_state")
                ?: State.SETUP.name
            return State.valueOf(value)
        }
    }

    private fun bindViews(view: View) {
        pinButtons = arrayOf(
            view.findViewById(IdRes.pinKey0),
            view.findViewById(IdRes.pinKey1),
            view.findViewById(IdRes.pinKey2),
            view.findViewById(IdRes.pinKey3),
            view.findViewById(IdRes.pinKey4),
            view.findViewById(IdRes.pinKey5),
            view.findViewById(IdRes.pinKey6),
            view.findViewById(IdRes.pinKey7),
            view.findViewById(IdRes.pinKey8),
            view.findViewById(IdRes.pinKey9)
        )
        backspaceButton = view.findViewById(IdRes.pinKeyActionBackspace)
        logoutButton = view.findViewById(IdRes.pinKeyLogout)
        fragmentLayout = view.findViewById(IdRes.pinFragment)
        dotsLayout = view.findViewById(IdRes.pinDotsLayout)
        titleView = view.findViewById(IdRes.pinTitle)
        biometricButton = view.findViewById(IdRes.pinKeyBiometric)
    }

    private fun applyWindowColors() {
        activeDotColor = ResourcesCompat.getColor(resources, ColorRes.pinDotActive, context?.theme)
        statusBarColor = ResourcesCompat.getColor(resources, ColorRes.statusBar, context?.theme)
        // Alpha 127 out of 255 makes unfilled dots the active colour at about half opacity.
        inactiveDotColor = ColorUtils.setAlphaComponent(activeDotColor, 127)

        requireActivity().window.setStatusBarColors(
            statusBarColor,
            navigationBarColor = activeDotColor
        )
    }

    /**
     * Logs out the OIDC session and removes both PIN keys, so the next getSavedState returns
     * SETUP. This screen's own state and entry are not reset.
     */
    private fun clearStoredPin() {

        PegaCoreHolder.getPegaCore().getOidcSession().logout()
        PegaCoreHolder.getPegaCore().publicPreferences.remove("PIN_key_value")
        PegaCoreHolder.getPegaCore().publicPreferences.remove("PIN_state")
    }

    private fun unlock() {
        biometricPending = false
        Logger.debug("ApplicationPinFragment", "Unlocked with application pin")
        EventBus.dispatch(MainPinObserver.UnlockEvent())
    }

    private fun deleteLastDigit() {
        if (enteredPin.isNotEmpty()) {
            // Removes just the last character. The isNotEmpty guard keeps the range from starting
            // at -1.
            enteredPin.deleteRange(enteredPin.length-1, enteredPin.length)
            refreshDotViews()
            checkEmptyPin()
        }
    }

    /**
     * With pinLength 4, nothing is checked until the fourth digit. In LOCK a wrong PIN makes
     * verifyPin shake the dots, which clears the entry. In SETUP the full entry moves to
     * handleSetupStep.
     */
    private fun appendDigit(digit: String) {
        enteredPin.append(digit)
        refreshDotViews()
        checkEmptyPin()
        when (pinState) {
            State.LOCK -> {
                if (enteredPin.length == pinLength) {
                    val enteredPinStr = enteredPin.toString()
                    if (verifyPin(enteredPinStr)) unlock()
                }
            }
            State.SETUP -> {
                if (enteredPin.length == pinLength) handleSetupStep()
            }
        }
    }

    /**
     * Logout and backspace are recognised by view id. Every other view is treated as a digit key
     * and must carry its digit string under pinDigitTag, which onViewCreated sets.
     */
    private fun onKeyClick(view: View) {
        when {
            view.id == IdRes.pinKeyLogout -> clearStoredPin()
            view.id == IdRes.pinKeyActionBackspace -> deleteLastDigit()
            else -> appendDigit(view.getTag(IdRes.pinDigitTag) as String)
        }
    }

    /**
     * Example: the first entry 1234 is kept and the title asks for confirmation. Entering 1234
     * again saves it and unlocks. Entering 1243 instead clears setupPin, restores the setup title
     * and shakes, so setup restarts from its first step.
     */
    private fun handleSetupStep() {
        if (setupPin.isEmpty()) {
            // step 1: store first PIN and ask for confirmation
            setupPin = enteredPin.toString()
            clearEnteredPin()
            titleView.setText(StringRes.pin_confirm_title)
            checkEmptyPin()
            refreshDotViews()
        } else {
            // step 2: confirm
            if (setupPin != enteredPin.toString()) {
                // mismatch, reset everything
                setupPin = ""
                titleView.text = getString(StringRes.pin_setup_title, pinLength)
                shakeDots()
                return
            }
            // match, save and unlock
            val pegaCore = PegaCoreHolder.getPegaCore()
            pegaCore.publicPreferences.put("PIN_key_value", setupPin)
            pegaCore.publicPreferences.put("PIN_state", State.LOCK.name)
            unlock()
        }
    }

    /**
     * All three must hold: the mode allows biometrics, a PIN already exists (not SETUP), and the
     * device check in BiometricPromptWrapper passes.
     */
    private fun canUseBiometrics(): Boolean {
        return pinMode == PinMode.appWithBiometrics
                && pinState != State.SETUP
                && BiometricPromptWrapper.canUseBiometricUnlock(context)
    }

    /**
     * The entry is cleared only when the animation ends, so the filled dots are still visible
     * while they shake.
     */
    private fun shakeDots() {
        val shake = AnimationUtils.loadAnimation(context, AttrIds.shake)
        shake.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                clearEnteredPin()
                refreshDotViews()
                checkEmptyPin()
            }
        })
        dotsLayout.startAnimation(shake)
    }

    /**
     * Backspace shows only when at least one digit is entered. In SETUP the biometric key is
     * always hidden.
     */
    private fun checkEmptyPin() {
        val isEmpty = enteredPin.isEmpty()
        backspaceButton.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
        if (pinState == State.SETUP) {
            biometricButton.visibility = View.INVISIBLE
        } else if (!biometricLockedOut) {
            // the biometric key takes the backspace key's place while nothing is entered
            biometricButton.visibility = if (isEmpty) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Rebuilds every dot each time rather than updating existing ones. Example: pinLength 4 with 2
     * digits entered gives two active dots and two half-transparent ones.
     */
    private fun refreshDotViews() {
        val filledDots = enteredPin.length
        val dots = Array(pinLength) { ImageView(context) }
        dotsLayout.removeAllViews()

        val dimensionLarge = resources.getDimensionPixelSize(DimenIds.marginLarge)
        val dimensionSmall = resources.getDimensionPixelSize(DimenIds.marginSmall)

        dots.forEachIndexed { index, _ ->
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams(dimensionLarge, dimensionLarge)).apply {
                setMargins(dimensionSmall, dimensionSmall, dimensionSmall, dimensionSmall)
            }
            dots[index].layoutParams = layoutParams
            dots[index].setImageResource(DrawableIds.pinDot)
            val activeColor = if (index < filledDots) activeDotColor else inactiveDotColor
            dots[index].setColorFilter(activeColor, PorterDuff.Mode.SRC_IN)
            dotsLayout.addView(dots[index])
        }
    }

    /**
     * Empties the shared builder in place and returns that same builder. Callers ignore the return
     * value.
     */
    private fun clearEnteredPin(): java.lang.StringBuilder {
        return enteredPin.delete(0, enteredPin.length)
    }

    /**
     * A stored value that is absent is compared as an empty string. A mismatch starts the shake,
     * which clears the entry afterwards.
     */
    private fun verifyPin(pin: String): Boolean {
        val storedPin = PegaCoreHolder.getPegaCore().publicPreferences
            .get("PIN_key_value") ?: ""
        val ok = pin == storedPin
        if (!ok) shakeDots()
        return ok
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.pinLayout, container, false)
    }

    override fun onDestroyView() {
        // Restores the status bar colours that applyWindowColors replaced.
        requireActivity().setDefaultStatusBarColors()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // When biometrics are not allowed, the biometric key gets no click handler and no prompt
        // is shown.
        if (!canUseBiometrics()) return
        biometricButton.visibility = View.VISIBLE
        biometricButton.setOnClickListener {
            // Launches the prompt only when none is pending. The flag is then set to true on every
            // tap either way.
            if (!biometricPending) {
                BiometricPromptWrapper.show(
                    context,
                    authCallback)
            }
            biometricPending = true
        }
        // show the prompt right away on every resume
        BiometricPromptWrapper.show(
            context,
            authCallback)
    }


    /**
     * Views are bound first because every later helper reads the lateinit view fields. Digit key i
     * is tagged with the string of i, which is what appendDigit appends.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)

        // attach per-digit onClick listeners
        pinButtons.forEachIndexed { index, button ->
            button.setTag(IdRes.pinDigitTag, index.toString())
            button.setOnClickListener { onKeyClick(it) }
        }

        // Only SETUP sets the title from code, with pinLength filled into the text. LOCK keeps the
        // title from the layout.
        if (pinState == State.SETUP) {
            view.findViewById<TextView>(IdRes.pinTitle)
                .text = getString(StringRes.pin_setup_title, pinLength)
        }

        backspaceButton.setOnClickListener { onKeyClick(it) }
        logoutButton.setOnClickListener { onKeyClick(it) }
        // consumes clicks so they do not reach the views underneath
        fragmentLayout.setOnClickListener { }

        // Colours must be resolved before the first refreshDotViews. Otherwise the dots would be
        // tinted with 0, which is fully transparent.
        applyWindowColors()
        refreshDotViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        // In either app PIN mode, a pinLength of zero or less is logged and shown in a snackbar
        // that stays until dismissed. Creation of the fragment still continues.
        if (pinMode == PinMode.app || pinMode == PinMode.appWithBiometrics) {
            if (pinLength <= 0) {
                val message = getString(StringRes.pin_error_to_short)
                Logger.error("ApplicationPinFragment", message)
                val snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), StringRes.pin_error_to_short,
                    Snackbar.LENGTH_INDEFINITE)
                snackbar.withNewMaterialLook()
                snackbar.show()
            }
        }
    }
}
