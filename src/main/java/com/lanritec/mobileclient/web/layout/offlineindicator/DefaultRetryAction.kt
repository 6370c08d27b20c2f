/*
 * Supplies a retry callback that does nothing when invoked.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

internal object DefaultRetryAction : () -> Unit {
    private fun noOp() {}
    override fun invoke() {
        noOp()
    }
}
