/*
 * Bridges a Kotlin lambda to the SearchView close listener and returns whatever the lambda
 * returns.
 */
package com.lanritec.mobileclient.lib.search

import androidx.appcompat.widget.SearchView

internal class CloseListenerAdapter(private val callback: () -> Boolean) : SearchView.OnCloseListener {
    override fun onClose(): Boolean {
        return callback()
    }
}
