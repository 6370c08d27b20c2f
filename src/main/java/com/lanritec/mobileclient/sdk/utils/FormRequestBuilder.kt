/*
 * Request builder whose every request starts with a form-urlencoded Content-Type header.
 */
package com.lanritec.mobileclient.sdk.utils

import okhttp3.Request

abstract class FormRequestBuilder : Request.Builder() {

	init {
		super.header("Content-Type", "application/x-www-form-urlencoded")
	}

	companion object {
	}
}
