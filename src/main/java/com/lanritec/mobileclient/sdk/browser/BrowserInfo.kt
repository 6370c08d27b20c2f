/*
 * Describes one installed browser package and whether it offers Custom Tabs; isSupported is
 * computed once at construction and is true only when the package name is a key of the fixed
 * companion map.
 */
package com.lanritec.mobileclient.sdk.browser

data class BrowserInfo(
    val packageName: String,
    val isCustomTabsSupported: Boolean
) {
    val isSupported: Boolean =
        supportedBrowsers.containsKey(packageName)

    companion object {
        private val supportedBrowsers = hashMapOf(
            "com.android.chrome" to "Chrome",
            "org.mozilla.firefox" to "Firefox",
            "com.sec.android.app.sbrowser" to "Samsung",
            "com.opera.browser" to "Opera",
            "com.huawei.browser" to "Huawei"
        )

        private val browserNames = supportedBrowsers.values.joinToString()

        fun getBrowserNames() = browserNames
    }
}
