/*
 * Adds the configured tab bar navigation rule to the portal URL as a mainNav query parameter. Once
 * the view exists, it also removes the portal component's stack and hides that component's web
 * view.
 */
package com.lanritec.mobileclient.web.layout

import android.view.View
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.web.LayoutRes
import okhttp3.HttpUrl

internal class MainNavPortalLayout : PortalLayout() {
    override val layoutResId: Int = LayoutRes.MAIN_NAV_PORTAL

    override fun initLayout(urlBuilder: HttpUrl.Builder) {
        // The portal URL carries the configured primary navigation id, if any.
        ContainerConfigManager.getContainerConfiguration().layout.tabBar.navigationRule?.let {
            // Blank rules are skipped as well as null ones, so mainNav is only sent with real
            // content.
            if (it.isNotBlank()) {
                urlBuilder.addQueryParameter("mainNav", it)
            }
        }
    }

    override fun setupView(view: View) {
        // This id matches PORTAL_COMPONENT_ID in PortalComponent.
        presenter.removeStack("#portal_component_id#")
        component.webView.visibility = View.INVISIBLE
    }
}
