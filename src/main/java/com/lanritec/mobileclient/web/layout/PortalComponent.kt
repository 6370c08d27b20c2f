/*
 * Hosts the portal page in a WebView component. showPortal first registers the component on a
 * presenter stack named by PORTAL_COMPONENT_ID, then attaches a PortalWebViewListener and loads a
 * page. In offline mode that page is the client store's main page; otherwise it is a server URL
 * built from the core's access group, the portal and the layout's own parameters. Errors become
 * offline errors when offline mode is on and are forwarded to the owning PortalLayout. start
 * applies the "portal" configuration section to that layout before the base start runs.
 */
package com.lanritec.mobileclient.web.layout

import androidx.fragment.app.FragmentActivity
import com.lanritec.mobile.offline.clientstore.ClientStoreBasedWebAppProvider
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.web.layout.header.PortalLayoutManager
import okhttp3.HttpUrl

internal class PortalComponent(owner: ComponentContainer, activity: FragmentActivity?) :
    WebViewComponent(owner, activity) {
    init {
        componentName = PORTAL_COMPONENT_ID
    }

    /**
     * Starts from the core's server URL and throws if none is set. Blank access group or portal
     * values add no parameter, and the layout edits the builder last, after both.
     */
    private fun buildPortalUrl(layout: PortalLayout): HttpUrl {
        val builder =
            PegaCoreHolder.getPegaCore().getServerUrl()?.newBuilder()
                ?: throw IllegalStateException("Missing serverUrl")
        PegaCoreHolder.getPegaCore().accessGroup.let { if (it.isNotBlank()) builder.addQueryParameter("accessGroup", it) }
        PegaCoreHolder.getPegaCore().portal.let { if (it.isNotBlank()) builder.addQueryParameter("portal", it) }
        layout.initLayout(builder)
        return builder.build()
    }

    private fun registerPortalComponent(presenter: PortalLayoutManager) {
        // With no context the component is neither given a stack nor pushed, but loadPortal still
        // runs afterwards.
        context?.let {
            presenter.createStackView(PORTAL_COMPONENT_ID, it)
            presenter.pushComponent(this)
        }
    }

    private fun loadPortal(layout: PortalLayout) {
        // The listener is added before any load so it sees the first onPageStarted, which its
        // finish handling depends on.
        webView.pmcWebViewClient.addListener(PortalWebViewListener(layout))
        val containerConfiguration = ContainerConfigManager.getContainerConfiguration()
        if (containerConfiguration.offline.enabled) {
            ClientStoreBasedWebAppProvider.instance.let {
                webView.pmcWebViewClient.addListener(it.createWebViewClient())
                webView.loadUrl(it.getMainPageUrl())
            }
        } else {
            // Online loads send the core's channel id in the Pega-Channel-Id header together with
            // the built URL.
            webView.loadUrl(
                buildPortalUrl(layout).toString(),
                mapOf(CHANNEL_ID_HEADER to PegaCoreHolder.getPegaCore().channelId)
            )
        }
        webView.useJsReload = false
        // pageLoaded is taken from the refresh setting, not from whether loading has finished.
        pageLoaded = containerConfiguration.components.webView.refreshEnabled
    }

    override fun showError(error: InAppError) {
        var shownError = if (ContainerConfigManager.getContainerConfiguration().offline.enabled) {
            error.asOfflineError(context)
        } else {
            error
        }
        (owner as? PortalLayout)?.showError(shownError)
    }

    fun showPortal(portal: PortalLayout) {
        registerPortalComponent(portal.presenter)
        loadPortal(portal)
    }

    override fun start(configuration: Map<String, Any?>) {
        (owner as? PortalLayout)?.let {
            // A missing or non-map "portal" entry yields a LayoutState built from an empty map.
            val layoutConfig = (configuration["portal"] as? Map<String, Any?>) ?: emptyMap<String, Any>()
            // runOnUiThread posts the work when called off the UI thread, so configurePortal may
            // run after super.start. A null context throws instead.
            context?.runOnUiThread { it.configurePortal(LayoutState(layoutConfig)) }
                ?: throw IllegalStateException("Context not available")
            super.start(configuration)
        }
    }

    companion object {
        private const val PORTAL_COMPONENT_ID = "#portal_component_id#"
        private const val CHANNEL_ID_HEADER = "Pega-Channel-Id"
    }
}
