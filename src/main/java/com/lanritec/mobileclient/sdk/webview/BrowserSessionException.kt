/*
 * Defines the exception that carries a BrowserSessionError, with the error's name as its message.
 */
package com.lanritec.mobileclient.sdk.webview

class BrowserSessionException(val error: BrowserSessionError) : Exception(error.name)
