package com.lanritec.mobileclient.sdk.utils

import com.lanritec.mobileclient.sdk.PegaCoreHolder

class AuthErrorHeader {
    companion object {
        /**
         * Indicates the header name used for auth errors
         * @return The header name based on the server supported version
         */
        fun authErrorHeaderName(): String {
            // Servers at 8.4.0 or later use the longer header name.
            PegaCoreHolder.pegaCore.getVersion()?.also {
                return if (it >= Version(8, 4, 0)) {
                    "X-Mobile-Authorization-Error" // 8.4.0 and above
                } else {
                    "X-Mobile-Auth-Error"
                }
            }
            // Unknown server version falls back to the older header name.
            return "X-Mobile-Auth-Error"
        }
    }
}
