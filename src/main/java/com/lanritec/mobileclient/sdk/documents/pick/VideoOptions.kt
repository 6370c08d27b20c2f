/*
 * Reads video options from a loosely typed map and falls back to defaults when a key is missing or
 * has the wrong type.
 */
package com.lanritec.mobileclient.sdk.documents.pick

class VideoOptions(map: Map<String, Any?>) {

    val imageQuality: Float
    val imageSize: Int
    val maximumDuration: Int
    val saveToLibrary: Boolean
    val videoPreset: Preset

    init {
        // Any Number is accepted, so 0.8 as a Double becomes 0.8f. The string "0.8" is not a
        // Number, so it yields 1.0f.
        imageQuality = (map["imageQuality"] as? Number)?.toFloat() ?: 1.0f
        imageSize = (map["imageSize"] as? Number)?.toInt() ?: 0
        maximumDuration = (map["maximumDuration"] as? Number)?.toInt() ?: 600
        saveToLibrary = (map["saveToLibrary"] as? Boolean) ?: false
        videoPreset = Preset.findById(map["videoPreset"] as? String)
    }
}
