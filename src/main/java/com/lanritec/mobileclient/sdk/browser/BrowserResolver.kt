/*
 * Converts a resolved activity into a BrowserInfo, or null when its intent filter is not a general
 * web browser filter. The filter must handle VIEW with BROWSABLE, declare no authorities and list
 * both http and https. Custom Tabs support is detected by resolving the Custom Tabs service inside
 * the same package.
 */
package com.lanritec.mobileclient.sdk.browser

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

internal object BrowserResolver {
    fun resolve(resolveInfo: ResolveInfo, packageManager: PackageManager): BrowserInfo? {
        return resolveInfo.toBrowserInfo(packageManager)

    }

    /**
     * Check if browser does not define any authorities
     * and supports both http and https schemes.
     */
    private fun ResolveInfo.isBrowsable(): Boolean {
        // ResolveInfo.filter is filled only when the query passed GET_RESOLVED_FILTER, as both
        // BrowserSelector queries do.
        return filter.hasAction(Intent.ACTION_VIEW) &&
                filter.hasCategory(Intent.CATEGORY_BROWSABLE) &&
                filter.authoritiesIterator() == null &&
                this.hasHttpSchemesOnly()
    }

    private fun ResolveInfo.supportsCustomTabs(packageManager: PackageManager): Boolean {
        val intent = Intent("android.support.customtabs.action.CustomTabsService")
        intent.setPackage(this.activityInfo.packageName)
        return packageManager.resolveService(intent, 0) != null
    }

    /**
     * Only http and https entries are counted, so other schemes are not rejected: [http, https,
     * ftp] counts 2 and passes.
     */
    private fun ResolveInfo.hasHttpSchemesOnly() =
        filter.schemesIterator()
            .asSequence()
            .toList()
            .count { scheme -> scheme == "http" || scheme == "https" } == 2

    private fun ResolveInfo.toBrowserInfo(packageManager: PackageManager) =
        if (isBrowsable()) {
            BrowserInfo(activityInfo.packageName, supportsCustomTabs(packageManager))
        } else {
            null
        }
}
