package com.lanritec.mobileclient.sdk.js

/**
 * The promise a JavaScript call waits on: settled through [Resolver.resolve] or rejected through
 * [Resolver.setup].
 */
typealias JavaScriptPromise = Resolver
