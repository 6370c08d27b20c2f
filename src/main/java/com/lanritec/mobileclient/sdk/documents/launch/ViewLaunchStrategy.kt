/*
 * Builds an ACTION_VIEW intent whose data is the file's content URI together with its MIME type.
 * It grants read permission, keeps the launched activity out of history, and uses the view string
 * resource as the chooser title.
 */
package com.lanritec.mobileclient.sdk.documents.launch

import android.content.Context
import android.content.Intent
import com.lanritec.mobileclient.sdk.R
import java.io.File

object ViewLaunchStrategy : LaunchStrategy() {
    override fun createIntent(context: Context, file: File, type: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(getUri(file, context), type)
            flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
        }
    }

    override val requestCode: Int = R.string.document_view_chooser_title
}
