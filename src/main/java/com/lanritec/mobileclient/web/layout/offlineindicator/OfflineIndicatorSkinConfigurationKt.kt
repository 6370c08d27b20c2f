/*
 * Builds the offline indicator's skin configuration from the button styles of a skin config.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import com.lanritec.mobileclient.sdk.skin.DefaultFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig

/**
 * Each state reads its own button key, and synced feeds the online style; a missing button or
 * style gives null, so that state falls back to its default.
 */
fun SkinConfig.toOfflineIndicatorSkinConfiguration(): OfflineIndicatorSkinConfiguration =
        OfflineIndicatorSkinConfiguration(
                buttons[DefaultFormat.Key.offlineIndicator]?.style?.toOfflineIndicatorStyle(),
                buttons[DefaultFormat.Key.syncedIndicator]?.style?.toOfflineIndicatorStyle(),
                buttons[DefaultFormat.Key.syncingIndicator]?.style?.toOfflineIndicatorStyle(),
                buttons[DefaultFormat.Key.syncFailedIndicator]?.style?.toOfflineIndicatorStyle()
        )
