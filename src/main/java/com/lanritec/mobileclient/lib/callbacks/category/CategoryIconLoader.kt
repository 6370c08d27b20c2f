/*
 * Loads a category's icon from the search server into an ImageView through one shared Picasso
 * instance that downloads with the core's authenticated HTTP client.
 */
package com.lanritec.mobileclient.lib.callbacks.category

import android.util.Base64
import android.widget.ImageView
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import splitties.init.appCtx

/**
 * Built on first use, so the core holder must already provide its auth client at that point; every
 * later icon load reuses this instance and its client.
 */
private val picasso by lazy {
  Picasso.Builder(appCtx)
          .downloader(OkHttp3Downloader(PegaCoreHolder.pegaCore.authClient))
          .build()
}

/**
 * Builds the server URL of the category icon and loads the icon into the provided [imageView].
 */
internal fun SearchCategory.loadIconInto(imageView: ImageView) = iconUrl
        ?.let { encodedPath -> Base64.encodeToString(encodedPath.toByteArray(), Base64.NO_WRAP) }
        ?.let { encodedAddress ->
          PegaCoreHolder.pegaCore.getServerUrl()
                  ?.newBuilder()
                  ?.addPathSegments("mobile/v1/search/icons")
                  ?.addPathSegment(encodedAddress)
                  ?.build()
                  ?.let { url ->
                    picasso.load(url.toString()).into(imageView)
                  }
        }
