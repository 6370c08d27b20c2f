/*
 * Chooses one installed browser by querying activities for a plain http VIEW intent and keeping
 * those BrowserResolver accepts and BrowserInfo marks supported. A lone supported match from the
 * default-flag query wins outright. Otherwise a MATCH_ALL query is split by Custom Tabs support,
 * and a supported browser with Custom Tabs is preferred over one without. With no match,
 * BrowserNotFoundException lists the supported names.
 */
package com.lanritec.mobileclient.sdk.browser

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.lanritec.mobileclient.sdk.log.Logger

object BrowserSelector {

    private const val LOG_TAG = "Browsers"

    /**
     * A sample web URL that only serves to make the package manager list activities able to view
     * http links.
     */
    private val VIEW_INTENT = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"))

    @Throws(BrowserNotFoundException::class)
    fun selectBrowser(packageManager: PackageManager): BrowserInfo {
        val singleSupportedDefault: BrowserInfo? = findSingleSupportedDefault(packageManager)
        if (singleSupportedDefault != null) {
            Logger.debug(LOG_TAG, "Found supported default browser: $singleSupportedDefault")
            return singleSupportedDefault
        }
        val resolveInfoList = packageManager.queryIntentActivities(
            VIEW_INTENT,
            PackageManager.MATCH_ALL or PackageManager.GET_RESOLVED_FILTER
        )
        Logger.debug(LOG_TAG, "Found browsers: $resolveInfoList")
        val browsers = resolveInfoList.mapNotNull { BrowserResolver.resolve(it, packageManager) }
        val (browsersSupportingCustomTabs, browsersWithoutCustomTabs) = browsers.partition { browser ->
            browser.isCustomTabsSupported
        }
        Logger.debug(
            LOG_TAG,
            "Browsers supporting Custom Tabs: $browsersSupportingCustomTabs"
        )
        Logger.debug(
            LOG_TAG,
            "Browsers not supporting Custom Tabs: $browsersWithoutCustomTabs"
        )
        // Example: for [Chrome without Custom Tabs, Firefox with them], Firefox is chosen even
        // though it comes later in the list.
        val browserInfo =
            browsersSupportingCustomTabs.firstOrNull { browserInfo -> browserInfo.isSupported }
                ?: browsersWithoutCustomTabs.firstOrNull { browserInfo -> browserInfo.isSupported }
        if (browserInfo != null) {
            Logger.debug(LOG_TAG, "Will be using browser: $browserInfo")
            return browserInfo
        } else {
            throw BrowserNotFoundException("None of supported browsers is installed. Install one of ${BrowserInfo.getBrowserNames()}")
        }
    }

    /**
     * Without MATCH_ALL, default matching applies; zero or two supported matches give null through
     * singleOrNull, and selectBrowser then falls back to the full scan.
     */
    private fun findSingleSupportedDefault(packageManager: PackageManager): BrowserInfo? =
        packageManager.queryIntentActivities(VIEW_INTENT, PackageManager.GET_RESOLVED_FILTER)
            .mapNotNull { resolveInfo -> BrowserResolver.resolve(resolveInfo, packageManager) }
            .filter { browserInfo -> browserInfo.isSupported }
            .singleOrNull()

}
