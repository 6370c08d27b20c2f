package com.lanritec.mobile.offline.clientstore

/**
 * No-op action for the retry button of the missing resources error.
 */
internal object RetryErrorAction : () -> Unit {
    /**
     * Retry does nothing.
     */
    fun onRetry(){}

    override fun invoke() {
        onRetry()
    }
}
