/*
 * Holds the layout configuration split into per-feature sections. The secondary constructor fills
 * it from a parsed JSON object, taking one top-level key for each section.
 */
package com.lanritec.mobileclient.web.layout

import com.lanritec.mobileclient.lib.configuration.LocaleConfiguration
import com.lanritec.mobileclient.lib.notifications.NotificationsConfiguration
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.web.layout.provider.NavigationItems

/**
 * A key that is absent or whose value is not a map gives null to that section's constructor. The
 * as? cast checks only for Map, so the types of entries inside it are not checked here.
 */
class LayoutState(
    val navigation: NavigationItems,
    private val notifications: NotificationsConfiguration,
    val search: SearchConfiguration,
    val skin: SkinConfig,
    val offline: OfflineConfig,
    val locale: LocaleConfiguration
) {
    // Json object to data model mapper
    constructor(configuration: Map<String, Any?>) : this(
        NavigationItems(configuration["navigation"] as? Map<String, Any>),
        NotificationsConfiguration(configuration["notifications"] as? Map<String, Any>),
        SearchConfiguration(configuration["search"] as? Map<String, Any>),
        SkinConfig(configuration["skin"] as? Map<String, Any>),
        OfflineConfig(configuration["offline"] as? Map<String, Any>),
        LocaleConfiguration(configuration["locale"] as? Map<String, Any>)
    )
}
