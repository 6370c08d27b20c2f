/*
 * OkHttp interceptor that adds the channel id header to each outgoing request before passing it
 * on.
 */
package com.lanritec.mobileclient.sdk.utils

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

	override fun intercept(chain: Interceptor.Chain): Response {
		return chain.proceed(
			chain
				.request()
				.newBuilder()
				.header("Pega-Channel-Id", PegaCoreHolder.pegaCore.channelId)
				.build()
		)
	}

	companion object {
	}
}
