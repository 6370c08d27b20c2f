package com.lanritec.mobileclient.sdk.documents.pick

import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.strategy.TrackStrategy

/**
 * Each preset pairs a target shorter-edge length in pixels with a bitrate; -1 marks values not set
 * by the preset.
 */
enum class Preset(internal val id: String, internal val shorterEdge: Int, private val bitrate: Int) {
    /**
     * NATIVE uses -1 for both, so it sets no target size or bitrate.
     */
    NATIVE("native", -1, -1),
    P1080("1080p", 1080, 17_000_000),
    P720("720p", 720, 12_000_000),
    P540("540p", 540, 6_000_000),
    P360("360p", 360, 5_000_000);

    /**
     * Video track strategy that scales the shorter edge down to this preset and encodes at its
     * bitrate.
     */
    internal fun videoStrategy(): TrackStrategy =
        DefaultVideoStrategy.atMost(shorterEdge).bitRate(bitrate.toLong()).build()

    companion object {
        // Unknown or missing ids fall back to NATIVE
        fun findById(id: String?): Preset = when (id) {
            P1080.id -> P1080
            P720.id -> P720
            P540.id -> P540
            P360.id -> P360
            else -> NATIVE
        }
    }
}
