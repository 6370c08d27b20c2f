/*
 * A click listener whose clicks do nothing.
 */
package com.lanritec.mobileclient.lib.search

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
