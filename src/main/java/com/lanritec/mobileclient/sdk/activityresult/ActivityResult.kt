/*
 * Wraps a result code, an optional returned Intent and an optional output Uri; resultOk is true
 * only for Activity.RESULT_OK.
 */
package com.lanritec.mobileclient.sdk.activityresult

import android.app.Activity
import android.content.Intent
import android.net.Uri

class ActivityResult(
    private val resultCode: Int,
    private val data: Intent? = null,
    private val outputUri: Uri? = null
) {
    val resultOk: Boolean
        get() = resultCode == Activity.RESULT_OK
    fun getData() = data
    fun getOutputUri() = outputUri
}
