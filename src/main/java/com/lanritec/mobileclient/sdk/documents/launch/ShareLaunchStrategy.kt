/*
 * Builds an ACTION_SEND intent that passes the file as an EXTRA_STREAM content URI from getUri.
 * The intent grants the receiving app read permission, and the chooser title comes from the share
 * string resource.
 */
package com.lanritec.mobileclient.sdk.documents.launch

import android.content.Context
import android.content.Intent
import com.lanritec.mobileclient.sdk.R
import java.io.File

object ShareLaunchStrategy : LaunchStrategy() {
    override fun createIntent(context: Context, file: File, type: String): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            this.type = type
            flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
            putExtra(Intent.EXTRA_STREAM, getUri(file, context))
        }
    }

    override val requestCode: Int = R.string.document_share_chooser_title
}
