/*
 * Open exception raised when no installed browser qualifies for selection.
 */
package com.lanritec.mobileclient.sdk.browser

open class BrowserNotFoundException(message: String) : Exception(message)
