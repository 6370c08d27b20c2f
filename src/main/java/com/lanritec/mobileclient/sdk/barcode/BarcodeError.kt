/*
 * Exception for scan failures and cancellation, optionally wrapping a cause.
 */
package com.lanritec.mobileclient.sdk.barcode

class BarcodeError(msg: String, e: Throwable? = null) : Exception(msg, e)
