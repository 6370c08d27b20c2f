package com.lanritec.mobileclient.sdk.documents.launch

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Each strategy supplies the intent and the chooser title for one way of handing a document to
 * another app.
 */
sealed class LaunchStrategy {
    /**
     * Creates a new instance of [Intent] used to launch application for given [file] and [type].
     */
    abstract fun createIntent(context: Context, file: File, type: String): Intent

    /**
     * The string resource used as the title of the app chooser.
     */
    abstract val requestCode: Int
}
