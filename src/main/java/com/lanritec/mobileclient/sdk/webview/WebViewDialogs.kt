/*
 * Shows the native AlertDialogs used for JavaScript alert, confirm and prompt calls. Each dialog
 * completes the given JsResult or JsPromptResult from its button or cancel handlers. A null result
 * is tolerated, so the dialog still shows but reports nothing back.
 */
package com.lanritec.mobileclient.sdk.webview

import android.content.Context
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

internal object WebViewDialogs {
    /**
     * The dialog is not cancelable, so OK is the only way to dismiss it, and confirm() is
     * therefore always called once for a non-null result.
     */
    fun showAlert(message: String?, result: JsResult?, context: Context) {
        AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
            .setCancelable(false)
            .show()
    }

    /**
     * The dialog is cancelable, and the cancel listener calls cancel(). Back or an outside tap
     * therefore completes the result the same way as the Cancel button, so it is not left pending.
     */
    fun showConfirm(message: String?, result: JsResult?, context: Context) {
        AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->result?.confirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .setCancelable(true)
            .show()
    }

    /**
     * The EditText starts with defaultValue, and its text is selected on focus so typing replaces
     * it. OK confirms with whatever text the field holds at that moment. Cancel or dismissal calls
     * cancel() with no value.
     */
    fun showPrompt(message: String?, defaultValue: String?, result: JsPromptResult?, context: Context) {
        val input = EditText(context)
        input.setText(defaultValue)
        input.setSelectAllOnFocus(true)
        AlertDialog.Builder(context)
            .setTitle("")
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->result?.confirm(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .setCancelable(true)
            .show()
    }
}
