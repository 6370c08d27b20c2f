/*
 * Checks and requests runtime permission groups: camera with storage, location, and storage.
 * requestFor prompts only when some permissions are denied and records every permission it was
 * asked about in a preferences set. It merges already-granted ones into the result. A mutex
 * serialises calls so concurrent requests here don't overwrite each other's pending deferred.
 */
package com.lanritec.mobileclient.sdk.permissions

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.storage.PreferencesStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import splitties.init.appCtx

object Permissions {
    private val mutex = Mutex()
    private val storagePermissions = arrayOf(
        permission.WRITE_EXTERNAL_STORAGE,
        permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Three entries: CAMERA, then both storage permissions.
     */
    private val cameraAndStoragePermissions = arrayOf (permission.CAMERA) + storagePermissions

    private val locationPermissions = arrayOf(permission.ACCESS_FINE_LOCATION)

    private fun partitionByGrant(context: Context, permissions: Array<String>): PermissionRequest {
        // Keys are checkSelfPermission codes. For example, CAMERA granted with both storage denied
        // gives {GRANTED: [CAMERA], DENIED: [WRITE, READ]}. An absent key becomes an empty list
        // below.
        val byGrant = permissions.groupBy { p ->
            val granted = ContextCompat.checkSelfPermission(context, p)
            granted
        }
        val denied = byGrant[PackageManager.PERMISSION_DENIED] ?: listOf()
        val granted = byGrant[PackageManager.PERMISSION_GRANTED] ?: listOf()

        Logger.debug("Permissions", "already granted for ${granted.joinToString()}")
        Logger.debug("Permissions", "still denied for ${denied.joinToString()}")
        return PermissionRequest(context, denied, granted)
    }

    /**
     * Returns true for an empty array.
     */
    fun areAllGranted(permissions: Array<String>, context: Context) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun getCameraPermissions() = cameraAndStoragePermissions

    fun getLocationPermissions() = locationPermissions

    fun getStoragePermissions() = storagePermissions

    suspend fun requestFor(permissions: Array<String>, context: Context): PermissionResult {
        Logger.debug("Permissions", "requestFor for ${permissions.joinToString()}")
        mutex.withLock {
            val store = PreferencesStore(appCtx, "pega.permissions.prefs")
            val request = partitionByGrant(context, permissions)
            // Null when nothing has been stored yet.
            val accumulatedRequest = store.getStringSet("Permissions")
            return when (request.denied.any()) {
                true -> {
                    // Note that we store permissions that are already granted as well as those that havent been granted yet.
                    val requested = permissions.plus(accumulatedRequest ?: setOf())

                    // Union with earlier requests: stored {CAMERA} plus a new [LOCATION] becomes
                    // {CAMERA, LOCATION}.
                    store.putStringSet("Permissions", requested.toSet())
                    val result = request.request()
                    Logger.debug("Permissions", "now granted for ${result.granted.joinToString()}")
                    Logger.debug("Permissions", "now denied for ${result.denied.joinToString()}")
                    // The prompt result covers only the denied subset, so previously granted ones
                    // are appended. For example, asking for [CAMERA, READ] with CAMERA held and
                    // READ then allowed gives granted [READ, CAMERA] and denied [].
                    PermissionResult(result.granted + request.granted, result.denied)
                }
                false -> {
                    // Nothing is denied, so there is no prompt and no store write.
                    PermissionResult(request.granted, request.denied)
                }
            }
        }
    }

    fun requestForAsync(permissions: Array<String>, context: Context, completionHandler: (PermissionResult) -> Unit) {
        // Returns immediately. The handler runs on whatever dispatcher the core scope uses.
        PegaCoreHolder.getPegaCore().getScope().launch {
            completionHandler(requestFor(permissions, context))
        }
    }
}
