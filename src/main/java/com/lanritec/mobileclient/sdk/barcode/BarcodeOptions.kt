/*
 * Reads shutterMode case-insensitively and defaults to AUTO; a string that names no enum constant
 * makes valueOf throw IllegalArgumentException.
 */
package com.lanritec.mobileclient.sdk.barcode

import java.util.Locale

class BarcodeOptions(map: Map<String, Any?>) {
    enum class ShutterMode {
        MANUAL, AUTO
    }

    private val shutterMode = ShutterMode.valueOf((map["shutterMode"] as? String)?.uppercase(Locale.ROOT) ?: "AUTO")

    fun getShutterMode(): ShutterMode {
        return shutterMode
    }
}
