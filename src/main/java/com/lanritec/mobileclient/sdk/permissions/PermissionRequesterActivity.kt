/*
 * Asks the system for the permission names in the "Permissions" extra without transition
 * animation. It then completes the companion's pending deferred with a granted/denied split and
 * finishes. The deferred lives in one static slot that the caller sets before launch and finish
 * clears. A second setPendingResult before finish replaces the first.
 */
package com.lanritec.mobileclient.sdk.permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.CompletableDeferred

class PermissionRequesterActivity : Activity() {

    companion object {
        private var pendingResult: CompletableDeferred<PermissionResult>? = null

        fun setPendingResult(result: CompletableDeferred<PermissionResult>?) {
            pendingResult = result
        }
    }
    private fun requestPermissions(ss: Array<String>) {
        when (ss.size) {
            0 -> {
                // With nothing to ask, an empty result completes at once instead of leaving the
                // caller suspended.
                pendingResult?.complete(PermissionResult(listOf(), listOf()))
                finish()
            }
            else -> {
                // Request code 1 is not checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, ss, 1)
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        // Clearing the slot here means a later callback on this instance completes nothing.
        pendingResult = null
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // This runs only on first creation, so a restore after recreation does not prompt a second
        // time. A missing extra becomes an empty array, which completes immediately.
        if (savedInstanceState == null) requestPermissions(intent.getStringArrayExtra("Permissions") ?: arrayOf())

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.debug("PermissionRequesterActivity", "onRequestPermissionsResult for ${permissions.joinToString()} with ${grantResults.joinToString()}")
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()

        // grantResults is indexed in step with permissions. A result code other than the three
        // listed lands in neither list.
        permissions.forEachIndexed { i, p ->
            when (grantResults[i]) {
                PackageManager.PERMISSION_DENIED,
                PermissionChecker.PERMISSION_DENIED_APP_OP -> denied.add(p)
                PackageManager.PERMISSION_GRANTED -> granted.add(p)
            }
        }

        pendingResult?.complete(PermissionResult(granted, denied))
        finish()
    }

}
