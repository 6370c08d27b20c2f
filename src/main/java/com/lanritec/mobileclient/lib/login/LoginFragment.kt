package com.lanritec.mobileclient.lib.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.lanritec.mobileclient.lib.MainAuthenticationDelegate
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.sdk.browser.BrowserInfo
import com.lanritec.mobileclient.sdk.browser.BrowserNotFoundException
import com.lanritec.mobileclient.sdk.oidc.OidcException
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Login fragment for Pega Mobile Container using OIDC authentication.
 *
 * This fragment displays a simple login screen and handles the OIDC authentication flow.
 *
 * ### Authentication Flow
 * 1. User taps "Sign In" button
 * 2. Opens browser for OIDC authentication
 * 3. User authenticates (if not already)
 * 4. Redirects back to app
 * 5. Navigates to main activity
 *
 * @see LoginActivity
 * @see LoginState
 * @see MainAuthenticationDelegate
 */
open class LoginFragment : Fragment(), CoroutineScope {

  companion object {
    /**
     * Creates arguments bundle for the fragment.
     *
     * @param loginMessage Optional error or info message
     * @param loginAgain Whether this is a retry after failure
     */
    fun createArguments(loginMessage: String?, loginAgain: Boolean): Bundle {
      return Bundle().apply {
        putString("LOGIN_MESSAGE", loginMessage)
        putBoolean("LOGIN_AGAIN", loginAgain)
      }
    }
  }

  /**
   * SupervisorJob so one failed child coroutine does not cancel the others started in this scope.
   */
  private val job = SupervisorJob()

  /**
   * Main dispatcher for coroutines
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + job

  /**
   * Whether sign-in is enabled (login flag is true), read once on first access
   */
  private val signInEnabled: Boolean by lazy {
    // Read once; later configuration changes are not seen by this fragment instance.
    ContainerConfigManager.getContainerConfiguration().authentication.anonymousAccess
  }

  protected lateinit var progressBar: ProgressBar
  private lateinit var loginButton: Button
  private lateinit var root: ConstraintLayout

  /**
   * The current login state; setting it triggers a UI update.
   */
  protected var state: LoginState = LoginState.Idle
    set(value) {
      field = value
      // Applies the new value on the UI thread, since authentication callbacks may arrive on
      // another thread. Needs root to be set, so state must not change before onViewCreated.
      activity?.runOnUiThread { state.apply(root) }
    }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // attachToRoot is false; the fragment manager attaches the view itself.
    return inflater.inflate(R.layout.fragment_login, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    loginButton = view.findViewById(R.id.login_button)
    progressBar = view.findViewById(R.id.login_progress_bar)
    // Must be assigned before updateState, because the state setter applies to root.
    root = view.findViewById(R.id.root)

    // Adjust logo margin based on status bar/navigation bar heights
    val logo: ImageView = view.findViewById(R.id.login_logo)
    // Called after root is assigned; only reads resources, so order against it is free.
    adjustLogoMargin(logo)

    loginButton.setOnClickListener { startLogin() }
    // Listener is set first so a state showing the button already responds to taps.
    updateState()
  }


  /**
   * Adjusts the logo's margins based on system bar heights.
   *
   * @param logo The logo ImageView
   */
  private fun adjustLogoMargin(logo: ImageView) {
    // getIdentifier returns 0 when the dimension does not exist, and getDimension(0) throws.
    val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
    val statusBarHeight = resources.getDimension(statusBarId).toInt()
    val navBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    val navBarHeight = resources.getDimension(navBarId).toInt()

    (logo.layoutParams as? ConstraintLayout.LayoutParams)?.let {
      // Offsets the logo by the bar difference, e.g. nav 48px and status 24px give a 24px top
      // margin; status 24px and no gap the other way gives a bottom margin instead.
      if (navBarHeight >= statusBarHeight) {
        it.topMargin = navBarHeight - statusBarHeight
      } else if (navBarHeight < statusBarHeight) {
        it.bottomMargin = statusBarHeight - navBarHeight
      }
      // Reassigning the params makes the view request a new layout with the changed margins.
      logo.layoutParams = it
    }
  }

  /**
   * Updates the login state based on current authentication and arguments.
   */
  private fun updateState() {
    // Checks run in order: an authenticated session wins, then a message, then the retry flag,
    // then the configured sign-in behavior.
    val newState = when {
      PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated -> {
        // This should never happen since LoginActivity checks authentication before
        // showing the fragment, but keep it as a safety check
        LoginState.Loading.also { onLoginSuccess() }
      }

      hasLoginMessage() -> {
        // Only reached when the message is non-empty, so an empty string falls through to the next
        // checks.
        LoginState.ErrorMessage(arguments?.getString("LOGIN_MESSAGE"))
      }

      shouldLoginAgain() -> {
        LoginState.Retry
      }

      // When the login flag is off the button waits for a tap; when on, the browser flow starts
      // without one.
      !signInEnabled -> {
        // Show the sign-in button and wait for the user
        LoginState.Login(this)
      }

      else -> {
        // Login is enabled and we're not authenticated - start OIDC flow immediately
        LoginState.Idle.also { beginOidcLogin() }
      }
    }

    // Assigned after onLoginSuccess or beginOidcLogin has been called, so this value overwrites
    // any state those set synchronously.
    state = newState
  }

  /**
   * Starts the login flow by setting submitting state.
   */
  private fun startLogin() {
    // Button is disabled before the flow starts, so repeated taps cannot begin a second
    // authentication.
    state = LoginState.Submitting
    beginOidcLogin()
  }

  /**
   * Initiates OIDC authentication using PegaSDK.
   */
  private fun beginOidcLogin() {
    val authSession = PegaCoreHolder.pegaCore.getOidcSession()

    // Set up result handler so it receives callbacks
    val authDelegate = MainAuthenticationDelegate(requireActivity())
    // Registered before authenticate so failures raised during this attempt reach the delegate.
    authSession.resultHandler = authDelegate

    // The callback receives null on success and the failure otherwise.
    PegaCoreHolder.pegaCore.getOidcSession().authenticate { error ->
      if (error != null) {
        showError(error)
      } else {
        onLoginSuccess()
      }
    }
  }

  /**
   * Handles authentication success.
   *
   * Override this method to provide custom behavior after successful login.
   */
  open protected fun onLoginSuccess() {
    // Hides all controls before the activity switches, so nothing can be tapped during the
    // transition.
    state = LoginState.Disabled

    // Open main with PIN authentication
    openMainWithPin()
  }

  /**
   * Launches the main activity, requiring PIN authentication unless the PIN mode is [PinMode.system].
   */
  protected fun openMainWithPin() =
    (activity as? LoginActivity)?.launchMainActivity(
      ContainerConfigManager.getContainerConfiguration().authentication.pinMode !== PinMode.system
    )

  /**
   * Displays user-friendly error message based on exception type.
   *
   * @param error The error to display
   */
  private fun showError(error: Throwable) {
    // Both the switch and the state change run on the UI thread; getString needs the fragment
    // attached.
    activity?.runOnUiThread {
      val errorState = when (error) {
        is CancellationException -> {
          // Branch order matters only where types overlap; the first matching branch wins.
          LoginState.ErrorMessage(getString(R.string.cancelled))
        }

        is IOException -> {
          LoginState.ErrorMessage(getString(R.string.io_error))
        }

        is BrowserNotFoundException -> {
          LoginState.ErrorMessage(
            getString(R.string.browser_not_found, BrowserInfo.getBrowserNames())
          )
        }

        is OidcException.NetworkException -> {
          LoginState.ErrorMessage(getString(R.string.network_error))
        }

        is OidcException.ParseException -> {
          // Parse failures alone use warning styling instead of error styling.
          LoginState.WarningMessage(getString(R.string.parse_error))
        }

        is OidcException.DiscoveryException -> {
          LoginState.ErrorMessage(getString(R.string.discovery_error))
        }

        else -> {
          // Any other throwable gets a generic message.
          LoginState.ErrorMessage(getString(R.string.unknown_error))
        }
      }

      state = errorState
    }
  }

  /**
   * Checks if login message argument is present.
   *
   * @return true if login message argument exists
   */
  private fun hasLoginMessage(): Boolean {
    // Null arguments, a missing key and an empty string all count as no message.
    return !arguments?.getString("LOGIN_MESSAGE").isNullOrEmpty()
  }

  /**
   * Checks if login again flag is set.
   *
   * @return true if login again flag is set
   */
  private fun shouldLoginAgain(): Boolean {
    // Missing arguments or key give false.
    return arguments?.getBoolean("LOGIN_AGAIN") ?: false
  }
}
