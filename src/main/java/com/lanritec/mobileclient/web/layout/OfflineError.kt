/*
 * Gives an in-app error a sign-out button that logs out the OIDC session. The error stays
 * unchanged if the context is null or the failed web request targets the NONOSCO thread.
 */
package com.lanritec.mobileclient.web.layout

import android.content.Context
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.webview.WebErrorException
import com.lanritec.mobileclient.web.R
import java.net.URLDecoder

fun InAppError.asOfflineError(context: Context?): InAppError =
    when {
        // errors from the NONOSCO thread are returned unchanged
        cause.let {
            // The URL is decoded first, so a percent-encoded marker still matches.
            it is WebErrorException &&
                URLDecoder.decode(it.request.url.toString(), "UTF-8").contains("NONOSCOThread")
        } -> this
        context != null -> copy(buttonLabel = context.getString(R.string.sign_out_label)) { PegaCoreHolder.pegaCore.getOidcSession().logout() }
        else -> this
    }
