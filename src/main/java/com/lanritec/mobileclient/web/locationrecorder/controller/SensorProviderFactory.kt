package com.lanritec.mobileclient.web.locationrecorder.controller

import android.content.Context
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.RecorderConfiguration
import splitties.init.appCtx

/**
 * Provides the location sensor for the recorders: the [LocationServices] service runs while any
 * recorder is recording, with one configuration that satisfies all of them.
 */
internal class SensorProviderFactory(private val context: Context = appCtx) : ServiceManager {

    override fun reconfigure(recorders: List<Recorder>) {
        val recording = recorders.filter { it.status == Recorder.RecorderStatus.RECORDING }
        // When nothing is recording, the service is stopped even if it never ran. No permission
        // check happens on this path, so stopping works without location permission.
        if (recording.isEmpty()) {
            Logger.debug(TAG, "No recording recorder, stopping location service")
            context.stopService(LocationServices.createIntent(context))
            return
        }
        // The permission is checked before anything starts, so a missing permission surfaces as
        // PermissionException, not as ServiceException.
        if (!LocationServices.hasPermission(context)) {
            throw LocationServices.PermissionException()
        }
        // recording is not empty here, so minOf and maxOf in merge cannot throw. For example,
        // distance filters 10 and 50 with working periods 1 and 3 merge to 10 and 3.
        val configuration = merge(recording.map { it.configuration })
        Logger.debug(TAG, "Starting location service with $configuration")
        try {
            context.startService(LocationServices.createIntent(context, configuration))
        } catch (e: IllegalStateException) {
            // The platform refuses to start services while the app is in the background.
            throw ServiceManager.ServiceException("Unable to start location service", e)
        } catch (e: SecurityException) {
            // Both start failures reach callers as the one ServiceException type.
            throw ServiceManager.ServiceException("Unable to start location service", e)
        }
    }

    /**
     * The most demanding values win: high accuracy if any recorder asks for it, and the smallest
     * distance and time filters.
     */
    private fun merge(configurations: List<RecorderConfiguration>) = RecorderConfiguration(
        highAccuracy = configurations.any { it.highAccuracy },
        distanceFilter = configurations.minOf { it.distanceFilter },
        timeFilter = configurations.minOf { it.timeFilter },
        workingPeriod = configurations.maxOf { it.workingPeriod }
    )

    companion object {
        private const val TAG = "SensorProviderFactory"
    }
}
