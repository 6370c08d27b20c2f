/*
 * Sets up a portal layout without a navigation drawer. It opens one fixed tab, shows the web view
 * at once and keeps the progress bar visible only until loading gets going.
 */
package com.lanritec.mobileclient.web.layout

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.lanritec.mobileclient.sdk.webview.NoConnectionErrorListener
import com.lanritec.mobileclient.sdk.webview.PmcWebViewClient
import com.lanritec.mobileclient.web.R
import okhttp3.HttpUrl

class LegacyPortalLayout : PortalLayout() {
    override val layoutResId = R.layout.activity_main_no_drawer

    // this layout adds nothing to the portal URL
    override fun initLayout(urlBuilder: HttpUrl.Builder) {
    }

    override fun setupView(view: View) {
        presenter.switchTab("#portal_component_id#", true)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        component.webView.visibility = View.VISIBLE
        component.webView.pmcWebViewClient.addListener(object : PmcWebViewClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // The bar hides on the first progress report above 10; for example, 11 hides it
                // but 10 does not. Nothing here shows it again.
                if (progress > 10) progressBar.visibility = View.GONE
            }
        })
        component.webView.pmcWebViewClient.addListener(NoConnectionErrorListener())
    }
}
