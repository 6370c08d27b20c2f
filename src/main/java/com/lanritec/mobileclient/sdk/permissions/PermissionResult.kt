/*
 * Holds permission names split into granted and denied.
 */
package com.lanritec.mobileclient.sdk.permissions

class PermissionResult(val granted: List<String>, val denied: List<String>)
