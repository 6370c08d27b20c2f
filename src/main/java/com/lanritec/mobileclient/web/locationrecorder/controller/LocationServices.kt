/*
 * Runs as a started, unbound service. Each start command reads an optional configuration from the
 * intent and registers the service again as the platform location listener with the chosen
 * provider and intervals. Each fix is turned into a database entity and inserted on an IO
 * coroutine. Missing permission or no enabled provider stops the service, and destroying it
 * unregisters the listener and cancels inserts that are still pending.
 */
package com.lanritec.mobileclient.web.locationrecorder.controller

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.locationrecorder.storage.LocationRecorderDatabase
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.RecorderConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import android.location.Location as AndroidLocation

/**
 * The location sampling service of the location recorder: it listens to the platform location
 * provider with the configuration it was started with and stores every location it receives in
 * the recorder database, from where LocationSender flushes them to the client store.
 */
internal class LocationServices : Service(), LocationListener {

    /**
     * Location permission is not granted, so no sampling can run.
     */
    class PermissionException : ServiceManager.ServiceException("Location permission not granted")

    /**
     * SupervisorJob keeps one failed insert from cancelling later ones; the IO dispatcher keeps
     * database writes off the main thread, where the callbacks arrive.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A getter rather than a stored value, because a property initializer would run before the
     * service has a base context.
     */
    private val locationManager: LocationManager
        get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Binding is refused; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the default RecorderConfiguration.
        val configuration = intent?.getParcelableExtra<RecorderConfiguration>(EXTRA_CONFIGURATION)
            ?: RecorderConfiguration()
        requestUpdates(configuration)
        // If the process is killed, the system restarts the service with the last intent, so the
        // same configuration is requested again.
        return START_REDELIVER_INTENT
    }

    /**
     * A new start replaces the previous request, so the latest configuration is the one in force.
     */
    @SuppressLint("MissingPermission")
    private fun requestUpdates(configuration: RecorderConfiguration) {
        // Removing first keeps repeated starts from stacking registrations.
        locationManager.removeUpdates(this)
        // Requesting updates without fine or coarse permission would throw SecurityException, so
        // the service stops instead.
        if (!hasPermission(this)) {
            Logger.warning(TAG, "Location permission not granted, stopping")
            stopSelf()
            return
        }
        // Nothing retries once a provider is enabled later, since onProviderEnabled does nothing.
        val provider = selectProvider(configuration.highAccuracy) ?: run {
            Logger.warning(TAG, "No location provider enabled, stopping")
            stopSelf()
            return
        }
        Logger.debug(TAG, "Requesting updates from $provider with $configuration")
        // timeFilter is multiplied by 1000 for the milliseconds argument, so 30 gives 30000 ms;
        // distanceFilter is the minimum distance in metres; fixes are delivered on the main
        // looper.
        locationManager.requestLocationUpdates(
            provider,
            configuration.timeFilter * 1000L,
            configuration.distanceFilter,
            this,
            Looper.getMainLooper()
        )
    }

    /**
     * High accuracy prefers GPS, otherwise the network provider; either falls back to the other
     * when it is not enabled.
     */
    private fun selectProvider(highAccuracy: Boolean): String? {
        val preferred = if (highAccuracy) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        } else {
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        }
        // Null when neither provider is enabled; with highAccuracy true, GPS off and network on,
        // the result is the network provider.
        return preferred.firstOrNull { locationManager.isProviderEnabled(it) }
    }

    override fun onLocationChanged(location: AndroidLocation) {
        // verticalAccuracyMeters exists only from API 26, so older devices store 0 as the altitude
        // accuracy.
        val entity = Location(
            timestamp = location.time,
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            accuracy = location.accuracy,
            altitudeAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else 0f,
            bearing = location.bearing,
            speed = location.speed
        )
        // The callback returns at once; the insert runs later on the IO scope.
        scope.launch {
            LocationRecorderDatabase.getDatabase().locationDao().insert(entity)
        }
    }

    /**
     * Status and provider changes are ignored and never trigger a new provider choice.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {
        // Unregistering before the cancel keeps new fixes from launching inserts into a cancelled
        // scope.
        locationManager.removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LocationServices"
        /**
         * Intent extra key shared by createIntent and onStartCommand.
         */
        private const val EXTRA_CONFIGURATION = "locationRecorderConfiguration"

        /**
         * Without a configuration the extra is left out, so onStartCommand uses the default.
         */
        internal fun createIntent(context: Context, configuration: RecorderConfiguration? = null): Intent =
            Intent(context, LocationServices::class.java).apply {
                configuration?.let { putExtra(EXTRA_CONFIGURATION, it) }
            }

        /**
         * Either fine or coarse location permission is enough to run.
         */
        fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
