package com.lanritec.mobileclient.sdk.js

/**
 * The promise a JavaScript call waits on: settled through [Resolver.resolve] or rejected through
 * [Resolver.reject].
 */
typealias JavaScriptPromise = Resolver
