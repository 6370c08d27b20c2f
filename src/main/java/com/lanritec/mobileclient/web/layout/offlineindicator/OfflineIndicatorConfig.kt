/*
 * Holds the indicator's show delay, hide delay and enabled flag, given directly or read from a
 * loosely typed map.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

class OfflineIndicatorConfig(
        val showDelay: Int,
        val hideDelay: Int,
        val enabled: Boolean) {

    constructor(map: Map<String?, Any?>?)
            : this(
            map.readInt("deferOngoingSyncNotificationBy", 4000),
            map.readInt("hideSuccessfulSyncNotificationAfter", 5000),
            map.readBoolean("enabled", false)) {
    }

    companion object {
        /**
         * Any Number is truncated to Int, so 4500.9 gives 4500; a null map, a missing key or a
         * value of another type gives the fallback.
         */
        private fun Map<String?, Any?>?.readInt(key: String?, fallback: Int) =
                (this?.get(key) as? Number)?.toInt() ?: fallback
        private fun Map<String?, Any?>?.readBoolean(key: String?, fallback: Boolean) =
                (this?.get(key) as? Boolean) ?: fallback
    }
}
