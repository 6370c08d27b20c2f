/*
 * Provides the abstract base for the app's main screen, which wires the SDK core and three
 * lifecycle observers to itself when created. setupSdk attaches the SDK to this activity's
 * lifecycle and installs the authentication result handler before the observers are added. The
 * observers then report errors back through the abstract showInAppError and onSessionTimeout hooks
 * that subclasses implement. The companion builds the launch intent carrying the pin flag, and
 * onCreate reads that flag back.
 */
package com.lanritec.mobileclient.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.ui.setDefaultStatusBarColors
import com.lanritec.mobileclient.sdk.PegaCore
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.InAppError.Icon
import com.lanritec.mobileclient.sdk.log.Logger

/**
 * Subclasses must implement the two error hooks; the companion's createIntent starts the concrete
 * class named by the application, never this abstract one.
 */
internal abstract class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Creates an intent that will open the default app start page provided by the application.
         * @param context Context
         * @return Intent
         */
        fun createIntent(context: Context, showPin: Boolean): Intent {
            // The target class comes from the application's mainActivityClass, so the intent opens
            // whichever subclass the application configures.
            val application = context.app()
            return Intent(context, application.mainActivityClass.java)
                .putExtra(SHOW_PIN_EXTRA, showPin)
        }

        /**
         * Forces portrait orientation on non-tablet devices.
         *
         * Tablets allow landscape orientation and that's default behaviour so we don't need to change anything for them.
         */
        fun lockPortraitUnlessTablet(activity: Activity) {
            // is_tablet is a resource value, so the answer follows the resources chosen for the
            // current device configuration; tablets keep whatever orientation was already
            // requested.
            val isTablet = activity.resources.getBoolean(R.bool.is_tablet)
            if (!isTablet) {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /**
         * Shared key: createIntent writes it and onCreate reads it, so both must use this one
         * constant.
         */
        private const val SHOW_PIN_EXTRA: String = "showPin"
    }

    /**
     * Describes one in-app error: message and buttonLabel hold resource ids, and icon may be null.
     */
    interface InAppErrorInfo {
        val message: Int
        val buttonLabel: Int
        val icon: Icon?
        val name: String
    }

    /**
     * Each constant pairs a message resource with a button label resource; icon defaults to null,
     * so SESSION_EXPIRED_INFO, INTERNAL_ERROR_INFO and COMMON_ERROR_INFO carry no icon. The
     * interface's name is met by the enum's built-in name.
     */
    enum class InAppCommonErrorInfo(
        private val messageRes: Int,
        private val buttonLabelRes: Int,
        override val icon: Icon? = null
    ) : InAppErrorInfo {
        SESSION_EXPIRED_INFO(R.string.session_expired_error_message, R.string.session_expired_button_label),
        SECURE_CONNECTION_INFO(R.string.secure_connection_error_message, R.string.error_button_label, Icon.ERROR),
        AUTHSERVICE_DISABLED_INFO(R.string.authservice_disabled_error_message, R.string.error_button_label, Icon.NO_ACCESS),
        NO_CONNECTION_INFO(R.string.no_connection_error_message, R.string.error_button_label, Icon.NO_CONNECTION),
        INTERNAL_ERROR_INFO(R.string.internal_error_message, R.string.error_button_label),
        COMMON_ERROR_INFO(R.string.common_error_message, R.string.error_button_label);

        override val message: Int
            get() = messageRes
        override val buttonLabel: Int
            get() = buttonLabelRes
    }

    /**
     * The authentication result handler is replaced on every creation, so it always points at the
     * newest activity; push auto-init is switched on only when configuration enables push and is
     * otherwise left as it was.
     */
    private fun setupSdk() {
        val pegaCore: PegaCore = PegaCoreHolder.getPegaCore()
        pegaCore.attachLifecycle(lifecycle)

        PegaCoreHolder.getPegaCore().getOidcSession().resultHandler = MainAuthenticationDelegate(this)
        if (ContainerConfigManager.isPushEnabled()) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true)
        }
    }

    /**
     * MainBrowserSessionObserver calls this with one of the InAppCommonErrorInfo values.
     */
    internal abstract fun showInAppError(errorInfo: InAppErrorInfo)

    /**
     * MainBrowserSessionObserver calls this when a session expiry arrives after at least an hour
     * in the background.
     */
    internal abstract fun onSessionTimeout()

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is set up before the observers are added, since their onCreate callbacks reach
        // into the same SDK core.
        setupSdk()
        val sessionObserver = MainAuthenticationObserver()
        lifecycle.addObserver(sessionObserver)
        val browserSessionObserver = MainBrowserSessionObserver()
        lifecycle.addObserver(browserSessionObserver)
        // An intent started without the extra yields false, so the pin is shown only when a
        // launcher asked for it.
        val pinObserver = MainPinObserver(intent.getBooleanExtra(SHOW_PIN_EXTRA, false))
        lifecycle.addObserver(pinObserver)
        setDefaultStatusBarColors()
    }

    /**
     * setIntent is not called, so getIntent and its pin extra keep the values from the original
     * launch.
     */
    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.debug("MainActivity", "New intent received")
    }
}
