/*
 * Resolvable that refers to a script by path instead of holding its source text.
 */
package com.lanritec.mobileclient.sdk.js

internal class ScriptFile(val path: String): Resolvable
