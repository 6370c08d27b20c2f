/*
 * Runs a web view component for offline use. Once its view exists, the component adds the
 * client-store web view client as a listener, and each error passed to showError gets the offline
 * sign-out handling from asOfflineError.
 */
package com.lanritec.mobileclient.web.layout

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.lanritec.mobile.offline.clientstore.ClientStoreBasedWebAppProvider
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.components.WebViewComponent

open class OfflineLayout(owner: ComponentContainer, fragment: FragmentActivity?) : WebViewComponent(owner, fragment) {
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        webView.pmcWebViewClient.addListener(
            ClientStoreBasedWebAppProvider.instance.createWebViewClient()
        )
    }

    override fun showError(error: InAppError) {
        super.showError(error.asOfflineError(context))
    }
}
