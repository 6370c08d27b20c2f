package com.lanritec.mobileclient.lib.login

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import splitties.init.appCtx

/**
 * Represents different UI states for the login screen.
 *
 * Each state defines how views should be shown/hidden and what text to display.
 */
sealed class LoginState {

  /**
   * Whether the container configuration allows anonymous access (authentication.anonymousAccess).
   * The flag is read once, on first access.
   */
  val anonymousAccess: Boolean by lazy {
    // Evaluated once per instance; for the object states that is once for the whole process.
    ContainerConfigManager.getContainerConfiguration().authentication.anonymousAccess
  }

  /**
   * Implementations look up views by id under root, so root must contain the login layout's views.
   */
  abstract fun apply(root: ViewGroup)

  /**
   * Initial hidden state.
   */
  object Idle : LoginState() {
    override fun apply(root: ViewGroup) {
      root.loginButton.setVisible(false)
      root.loginMessage.setVisible(false)
      root.loginProgressBar.setVisible(false)
    }
  }

  /**
   * Error message state.
   *
   * - Button is enabled and visible; its text depends on whether anonymous access is allowed
   * - Message shown with error styling
   * - Progress bar hidden
   *
   * @param message Optional error message to display
   */
  open class ErrorMessage(private val message: String?) : LoginState() {
    /**
     * Used for errors and, through subclasses, for disabled errors and warnings, which adjust the
     * result afterwards.
     */
    override fun apply(root: ViewGroup) {
      val loginButton = root.loginButton
      loginButton.isEnabled = true
      loginButton.setVisible(true)

      // Button text based on whether anonymous access is allowed
      loginButton.text = appCtx.getString(
        if (anonymousAccess) R.string.sign_in_again else R.string.sign_in
      )

      val loginMessage = root.loginMessage
      loginMessage.setVisible(true)
      // A null message leaves the message view visible with empty text.
      loginMessage.text = message
      loginMessage.setTextColor(ContextCompat.getColor(loginMessage.context, R.color.message_text))
      loginMessage.setBackgroundResource(R.drawable.error_background)

      root.loginProgressBar.setVisible(false)
    }
  }

  /**
   * Disabled error message state.
   *
   * Same as [ErrorMessage] but with the button disabled.
   *
   * @param message Optional error message to display
   */
  class DisabledErrorMessage(message: String?) : ErrorMessage(message) {
    override fun apply(root: ViewGroup) {
      // Runs after the parent enables the button, so the button ends disabled.
      super.apply(root)
      root.loginButton.isEnabled = false
    }
  }

  /**
   * Warning message state.
   *
   * Same as [ErrorMessage] but displayed with warning styling.
   *
   * @param message Optional warning message to display
   */
  class WarningMessage(message: String?) : ErrorMessage(message) {
    override fun apply(root: ViewGroup) {
      // Parent styling is applied first and then overridden with warning colors.
      super.apply(root)

      val loginMessage = root.loginMessage
      loginMessage.setTextColor(ContextCompat.getColor(loginMessage.context, R.color.warning_text))
      loginMessage.setBackgroundResource(R.drawable.warning_background)
    }
  }

  /**
   * Retry state (prompts user to sign in again).
   *
   * Visual style:
   * - Sign in button enabled and visible
   * - No progress bar or message
   */
  object Retry : LoginState() {
    override fun apply(root: ViewGroup) {
      with(root.loginButton) {
        isEnabled = true
        setVisible(true)
        text = appCtx.getString(R.string.sign_in)
      }
      // INVISIBLE rather than GONE keeps the message's space, so the layout does not shift.
      root.loginMessage.visibility = View.INVISIBLE
      root.loginProgressBar.setVisible(false)
    }
  }

  /**
   * Submitting state.
   *
   * Used while the login request is in flight.
   *
   * Visual style:
   * - Sign in button disabled (still visible)
   * - No progress bar or message
   */
  object Submitting : LoginState() {
    override fun apply(root: ViewGroup) {
      root.loginButton.isEnabled = false
      root.loginButton.setVisible(true)
      root.loginMessage.visibility = View.INVISIBLE
      root.loginProgressBar.setVisible(false)
    }
  }

  /**
   * Loading state.
   *
   * Shows a progress indicator while the app is loading.
   *
   * Visual style:
   * - Progress bar visible
   * - Sign in button enabled but hidden
   * - No message
   */
  object Loading : LoginState() {
    override fun apply(root: ViewGroup) {
      // Stays enabled so it works as soon as a later state shows it again.
      root.loginButton.isEnabled = true
      root.loginButton.setVisible(false)
      root.loginMessage.visibility = View.INVISIBLE
      root.loginProgressBar.setVisible(true)
    }
  }

  /**
   * Disabled state.
   *
   * Used after a successful login.
   *
   * Visual style:
   * - All views hidden
   * - Sign in button disabled
   */
  object Disabled : LoginState() {
    override fun apply(root: ViewGroup) {
      root.loginButton.isEnabled = false
      root.loginButton.setVisible(false)
      root.loginMessage.setVisible(false)
      root.loginProgressBar.setVisible(false)
    }
  }


  /**
   * Ready to Login state
   *
   * Shows the login button after a short delay with an animated transition.
   */
  class Login(private val scope: CoroutineScope) : LoginState() {
    override fun apply(root: ViewGroup) {
      // Runs in the given scope, the fragment's main-thread scope, so the view changes happen on
      // the UI thread and stop if that job is cancelled.
      scope.launch {
        // The 100 ms pause comes before the animated transition begins.
        delay(100)

        // Must be called before the visibility changes so they are animated.
        TransitionManager.beginDelayedTransition(root)

        // Always hide progress bar
        root.loginProgressBar.setVisible(false)

        // Always hide message during transition
        root.loginMessage.visibility = View.INVISIBLE

        // Show button with appropriate text and state
        with(root.loginButton) {
          isEnabled = true
          setVisible(true)
          text = appCtx.getString(R.string.sign_in)
        }
      }
    }
  }


}
