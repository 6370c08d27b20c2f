/*
 * Resolvable that holds JavaScript source text directly rather than a path.
 */
package com.lanritec.mobileclient.sdk.js

internal class InlineScript(val jsContent: String): Resolvable
