package com.lanritec.mobile.offline.clientstore

/**
 * Indicates ClientStore initialization state.
 */
enum class InitializationState(val state: String) {
    /** Bundle present. */
    BUNDLE_EXISTS("bundleExists"),

    /** Bundle present and processed. */
    BUNDLE_PROCESSED("bundleProcessed"),

    /** Bundle present, but corrupted. */
    BUNDLE_CORRUPTED("bundleCorrupted"),

    /** Application ready to work. */
    READY("ready");

    companion object {
        /**
         * Returns null for an unknown or null string rather than throwing, unlike valueOf.
         */
        fun fromState(s: String?) = values().find { it.state == s }
    }
}
