@file:JvmName("OidcUtils")

package com.lanritec.mobileclient.sdk.oidc

import android.net.Uri
import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import okhttp3.HttpUrl

/** Returns this uri, or [path] appended to the core's base URL when it is missing. */
internal fun Uri?.uriOrDefault(path: String): Uri? {
    return this ?: pegaCore.getServerUrl()?.newBuilder()?.addPathSegments(path)?.build()?.let { Uri.parse(it.toString()) }
}

/**
 * A client id made only of whitespace counts as missing.
 */
internal fun OAuthConfig.hasClientId() = !clientId.isBlank()

internal fun String?.textOrDefault(defaultText: String) = nonEmptyOrDefault(this, defaultText)
/**
 * Only null and "" fall back; a blank string such as " " is kept as is.
 */
internal fun nonEmptyOrDefault(text: String?, defaultText: String) = if (text.isNullOrEmpty()) defaultText else text

/** Returns this url, or [path] appended to the core's base URL when it is missing. */
internal fun HttpUrl?.urlOrDefault(path: String): HttpUrl? {
    return this ?: pegaCore.getServerUrl()?.newBuilder()?.addPathSegments(path)?.build()
}
