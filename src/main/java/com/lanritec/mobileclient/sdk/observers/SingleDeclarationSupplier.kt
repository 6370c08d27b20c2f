package com.lanritec.mobileclient.sdk.observers

/**
 * Internal representation of single declaration supplier
 */
internal class SingleDeclarationSupplier(private val declarationHandler: () -> String?) : () -> Set<String> {

    /**
     * : internal API only
     */
    override fun invoke(): Set<String> {
        // A null name gives an empty set instead of a set holding null.
        return declarationHandler()?.let { setOf(it) }.orEmpty()
    }
}
