package com.lanritec.mobileclient.sdk.observers

/**
 * Internal representation of exposed declarations supplier
 */
internal object ExposedDeclarationsSupplier : () -> Set<String> {

    /**
     * : internal API only
     */
    override fun invoke(): Set<String> {
        // This set is fixed, so every call returns the same two names.
        return setOf(
            "pxBarcodeScanner",
            "pxDocuments"
        )
    }
}
