/*
 * Reads the indicator entry of the offline section. A null section or an entry that is not a map
 * passes null to OfflineIndicatorConfig.
 */
package com.lanritec.mobileclient.web.layout

import com.lanritec.mobileclient.web.layout.offlineindicator.OfflineIndicatorConfig

class OfflineConfig(val indicator: OfflineIndicatorConfig) {
    constructor(configuration: Map<String, Any>?) : this(
        OfflineIndicatorConfig(configuration?.get("indicator") as? Map<String?, Any?>)
    )
}
