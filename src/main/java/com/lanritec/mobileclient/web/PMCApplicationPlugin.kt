/*
 * Sets up the client's app plugin when its lifecycle owner is created. It declares capability
 * names, some fixed and some that depend on the container configuration or on push being enabled.
 * It registers named component factories, including the main "webView", "search", "morenav" and
 * "list". It also adds a search lifecycle observer and an authentication listener to the shared
 * PegaCoreHolder core, and registers asset fonts with the FontRegistry.
 */
package com.lanritec.mobileclient.web

import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.LayoutType
import com.lanritec.mobileclient.lib.ui.registerFromAssets
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.sdk.fonts.FontRegistry
import com.lanritec.mobileclient.sdk.observers.AppPlugin
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.oidc.UserInfo
import com.lanritec.mobileclient.web.layout.OfflineLayout
import com.lanritec.mobileclient.web.layout.flag.MoreNavViewComponent
import com.lanritec.mobileclient.web.list.ListViewComponent
import com.lanritec.mobileclient.web.search.SearchLifecycleObserver
import com.lanritec.mobileclient.web.search.SearchViewComponent

/**
 * Application plugin that declares the client's capabilities and registers its components.
 */
class PMCApplicationPlugin : AppPlugin() {
    override fun onCreate(lifecycleOwner: LifecycleOwner) {
        // declare the client capabilities
        addDeclarationSet {
            // These two names are declared unconditionally, unlike the configuration-dependent
            // declarations below.
            setOf(
                "pxNotifications",
                "pxSearch"
            )
        }
        // Each lambda returns its capability name only when its condition holds and returns null
        // otherwise.
        addDeclaration { if (ContainerConfigManager.isPushEnabled()) "pxUsesPushNotifications" else null }
        addDeclaration { if (ContainerConfigManager.getContainerConfiguration().offline.enabled) "pxUsesOffline" else null }
        addDeclaration { if (ContainerConfigManager.getContainerConfiguration().layout.actionSheets.enabled) "pxUsesActionSheets" else null }
        // Any layout type other than Legacy counts as multi web view.
        addDeclaration { if (ContainerConfigManager.getContainerConfiguration().layout.type != LayoutType.Legacy) "pxUsesMultiWebView" else null }
        // The native header is declared when the configured header is not hidden.
        addDeclaration { if (!ContainerConfigManager.getContainerConfiguration().layout.header.hidden) "pxUsesNativeHeader" else null }

        // add the main web view (a different view if the app uses offline)
        registerComponent("webView") { lifecycle, activity ->
            if (ContainerConfigManager.getContainerConfiguration().offline.enabled) {
                OfflineLayout(lifecycle, activity)
            }
            else {
                WebViewComponent(lifecycle, activity)
            }
        }

        // register the SearchLifecycleObserver class
        PegaCoreHolder.pegaCore.lifecycleObservers.addObserver(SearchLifecycleObserver())

        // add the search component
        registerComponent("search") { lifecycle, activity ->
            SearchViewComponent(lifecycle, activity)
        }

        // add the MoreNavView component
        registerComponent("morenav") { lifecycle, activity ->
            MoreNavViewComponent(lifecycle, activity)
        }

        // add the List View component
        registerComponent("list") { lifecycle, activity ->
            ListViewComponent(lifecycle, activity)
        }

        // The listener is added to the core's OIDC session and runs on every successful
        // authentication.
        PegaCoreHolder.pegaCore.getOidcSession().addListener(object : AuthenticationListener {
            override fun onAuthenticated(session: AuthenticationSession) {
                // store this user's subject key
                session.getSessionInfo().getClaim<String>(UserInfo.Key.SUBJECT)?.let {
                    PegaCoreHolder.pegaCore.preferences.putString("subject_key", it)
                }
            }
        })

        // register fonts from the assets with the FontRegistry
        FontRegistry.registerFromAssets()
    }
}
