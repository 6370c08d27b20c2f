package com.lanritec.mobileclient.lib.login

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.lib.MainActivity
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.app
import com.lanritec.mobileclient.lib.ui.toggleStatusBarTextColor
import com.lanritec.mobileclient.sdk.log.retrieval.LogRetrieval
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.utils.color.isColorLight
import com.lanritec.mobileclient.sdk.utils.color.toggleTransparentBars

/**
 * Default login activity for Pega Mobile Container.
 *
 * This activity provides a simple login interface using OIDC authentication.
 * It handles:
 * - Initial authentication flow
 * - Session management (checking if already authenticated)
 * - Error display and retry functionality
 * - Integration with PIN security
 *
 * Extend this class and register it in your [BaseApplication] to customize the login experience.
 *
 * @see LoginFragment
 * @see LoginState
 * @see MainAuthenticationDelegate
 */
open class LoginActivity : AppCompatActivity() {

  companion object {
    /**
     * Creates an intent to launch the login activity.
     *
     * @param context Context for creating the intent
     * @param message Optional message to display on the login screen
     * @param again Whether the user is asked to sign in again
     * @return Intent configured to launch the login screen
     */
    fun createIntent(context: Context, message: String?, again: Boolean): Intent {
      // The class comes from the application, so a subclass registered there is launched instead
      // of this one.
      val loginActivityClass = context.app().loginActivityClass
      // Extra keys match those read in onCreate; a null message is stored as absent, so
      // hasLoginMessage treats it as no message.
      return Intent(context, loginActivityClass.java)
        .putExtra("LOGIN_MESSAGE", message)
        .putExtra("LOGIN_AGAIN", again)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Runs before any branch, so it applies both when the login screen is shown and when it
    // forwards straight to main.
    MainActivity.lockPortraitUnlessTablet(this)

    // Configure log retrieval
    LogRetrieval.enqueue(this)

    // Configure window appearance
    configureWindow()

    // Check if user is already authenticated
    if (needsLogin()) {
      // The layout must supply R.id.fragment_container before the fragment transaction below
      // replaces into it.
      setContentView(R.layout.activity_login)
      showLoginFragment(
        loginMessage = intent.getStringExtra("LOGIN_MESSAGE"),
        loginAgain = intent.getBooleanExtra("LOGIN_AGAIN", false)
      )
    } else {
      // An already authenticated session skips the login UI entirely; openMain finishes this
      // activity.
      openMain()
    }
  }

  /**
   * Configures window appearance including status bar and navigation bar.
   *
   * Sets transparent bars and applies color scheme based on background appearance.
   */
  private fun configureWindow() {
    // Local copy of the activity window so the calls below read against one reference.
    val window = window

    // Apply color scheme
    window.toggleStatusBarTextColor(ContextCompat.getColor(this, R.color.status_bar))
    // Transparent bars rely on the layout flags set next so content can draw behind the system
    // bars.
    window.toggleTransparentBars(true)

    // Configure system bar layout
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    )

    // Set light navigation bar icons for light backgrounds (Android 8.0+)
    if (ContextCompat.getColor(this, R.color.background).isColorLight() &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    ) {
      // Adds to the flags set above rather than replacing them, so LAYOUT_STABLE and
      // LAYOUT_FULLSCREEN stay in effect.
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
  }

  /**
   * Creates and shows the login fragment with initial arguments.
   *
   * @param loginMessage Optional error or info message to display
   * @param loginAgain Whether this is a retry after failure
   */
  private fun showLoginFragment(loginMessage: String?, loginAgain: Boolean) {
    // replace, not add, so re-running this on a recreated activity leaves one login fragment in
    // the container.
    supportFragmentManager
      .beginTransaction()
      .replace(R.id.fragment_container, createLoginFragment().apply {
        // Arguments are set before the commit so the fragment reads them in onViewCreated.
        arguments = LoginFragment.createArguments(loginMessage, loginAgain)
      })
      .commit()
  }

  /**
   * Creates the login fragment to be displayed.
   *
   * Override this method to provide a custom login fragment implementation.
   *
   * @return The login fragment instance
   */
  open protected fun createLoginFragment(): LoginFragment {
    // Subclasses may return a LoginFragment subtype; the arguments are attached by the caller
    // either way.
    return LoginFragment()
  }

  /**
   * Launches the main application activity.
   *
   * Override this method if you need custom main activity launch behavior.
   */
  open protected fun openMain() {
    // The default path always requests PIN; the fragment instead decides from the configured PIN
    // mode.
    launchMainActivity(usePin = true)
  }

  /**
   * Checks if the user needs to authenticate.
   *
   * Override this method if you need custom authentication logic.
   *
   * @return true if authentication is required, false if already authenticated
   */
  open protected fun needsLogin(): Boolean {
    // Check if user is already authenticated using the SDK
    return !PegaCoreHolder.pegaCore.getOidcSession().isAuthenticated
  }

  /**
   * Launches the main application activity and finishes this activity.
   *
   * @param usePin Whether to require PIN authentication in the main activity.
   */
  fun launchMainActivity(usePin: Boolean) {
    // finish() follows startActivity so this screen is dropped from the back stack and Back does
    // not return to login.
    val intent = MainActivity.createIntent(this, usePin)
    startActivity(intent)
    // Finish this activity
    finish()
  }
}
