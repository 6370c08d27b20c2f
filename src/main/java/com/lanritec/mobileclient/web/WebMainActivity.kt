/*
 * Hosts the web portal as a single PortalLayout fragment in the activity's fragment container.
 * Each start, session timeout or error retry goes through initPortal, which resets the web view
 * session. initPortal then either reuses the fragment the fragment manager restored or commits a
 * new layout built for the configured layout type. In-app errors and back presses are delegated to
 * that fragment, so portalLayout must be assigned in onCreate before either can run.
 */
package com.lanritec.mobileclient.web

import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.lanritec.mobileclient.lib.MainActivity
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.LayoutType
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.BackPressHandler
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.layout.PortalLayout

internal class WebMainActivity : MainActivity() {
    private lateinit var portalLayout: PortalLayout
    /**
     * Lazy, so the layout type is read once on first use, and later configuration changes do not
     * affect this activity instance.
     */
    private val layoutType: LayoutType by lazy { ContainerConfigManager.getContainerConfiguration().layout.type }

    override fun onCreate(savedInstanceState: Bundle?) {
        onCreateBegin(this)

        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activityMain)
        initPortal(savedInstanceState)
    }

    private fun initPortal(savedInstanceState: Bundle?) {
        // The session is reset on every initialization, including after a timeout or an error
        // retry, not only on first launch.
        PegaCoreHolder.pegaCore.webViewManager.resetSession()
        Logger.debug(TAG, "Initializing portal")
        if (savedInstanceState != null) {
            // After a restore, the fragment manager brings back the existing fragment, so no new
            // one is added. portalLayout is then taken from the restored fragment.
            val restored = supportFragmentManager.findFragmentByTag("mainFragment") as? PortalLayout
            if (restored != null) {
                portalLayout = restored
                return
            }
        }
        val transaction: FragmentTransaction =
            supportFragmentManager.beginTransaction()
        // A fresh layout replaces whatever the container holds. It is tagged "mainFragment" so the
        // restore lookup above can find it after recreation.
        portalLayout = PortalLayout.createLayout(layoutType)
        transaction.replace(IdRes.fragmentContainer, portalLayout, "mainFragment")
        transaction.commit()
    }

    override fun onSessionTimeout() {
        // Passing null skips the restore branch, so a timeout always builds a brand-new portal
        // layout.
        initPortal(null)
    }

    override fun showInAppError(info: MainActivity.InAppErrorInfo) {
        Logger.debug(TAG, "Showing InAppError '${info.name}' to the user")
        portalLayout.showError(
            InAppError(
                icon = info.icon,
                message = getString(info.message),
                buttonLabel = getString(info.buttonLabel)
            ) {
                // The error button retries by rebuilding the portal, the same path as a session
                // timeout.
                onSessionTimeout()
            }
        )
    }

    override fun onBackPressed() {
        // Back first pops the fragment back stack. If that is empty, the portal may consume the
        // press, and the default activity behavior runs only when the portal returns false.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else if (!with(BackPressHandler) { portalLayout.onBackPressed() }) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val TAG = "WebMainActivity"
    }
}
