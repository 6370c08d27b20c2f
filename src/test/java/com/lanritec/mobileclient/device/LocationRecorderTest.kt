package com.lanritec.mobileclient.device

import android.Manifest
import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.locationrecorder.storage.LocationRecorderDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's `locationrecorder` records the device's locations and hands them to the client store in batches. */
class LocationRecorderTest : AppTest() {

    @Test
    fun recordsLocationsAndQueuesTheBatch() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before the page exists, so the recorder can sample without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
        // The init script still exposes the legacy global.
        assertTrue(page.init().contains("window.LocationRecorder = legacy"))
        page.listen("locationrecorder", "statuschanged")
        // Starting a recorder that was never created is rejected.
        assertEquals("Recorder 'nope' does not exist", page.call("locationrecorder", "start", "nope").await().errorMessage)
        // a configuration names every setting
        assertEquals("Argument 'configuration' is invalid", page.call("locationrecorder", "create", "trip", mapOf("timeFilter" to 1)).await().errorMessage)
        val configuration = mapOf("highAccuracy" to true, "distanceFilter" to 0, "timeFilter" to 1, "workingPeriod" to 0)
        // The JSON string is the extra data the recorder is created with.
        assertTrue(page.call("locationrecorder", "create", "trip", configuration, "{\"case\":\"C-1\"}").await().resolved)
        assertTrue(page.call("locationrecorder", "start", "trip").await().resolved)
        // The first status event after start.
        assertEquals(mapOf("identifier" to "trip", "status" to "RECORDING"), page.awaitEvent("locationrecorder", "statuschanged").detail)

        // the platform starts the sampling service the recorder asked for; the device moves
        val started = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().startCommand(0, 1)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // This time must show up in the queued batch below as 1700000000000.
            latitude = 52.52; longitude = 13.4; time = 1_700_000_000_000 })
        // getAll is suspending, hence runBlocking; waits until a location is stored.
        page.waitFor(5000, "stored location") { runBlocking { LocationRecorderDatabase.getDatabase().locationDao().getAll() }.takeIf { it.isNotEmpty() } }

        // pausing flushes the batch into the client store's action queue and stops the sampling
        assertTrue(page.call("locationrecorder", "pause", "trip").await().resolved)
        // The service stopped on pause is the one started above.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        val queued = page.call("clientstore", "listActions", true, emptyMap<String, Any>()).await().value.toString()
        // The innermost JSON object naming locationsBatchSent; empty when none, so the check fails
        // and shows the queue.
        val batch = Regex("""\{[^{}]*locationsBatchSent[^{}]*\}""").find(queued)?.value.orEmpty()
        assertTrue(queued, batch.contains("recorder_id") && batch.contains("trip"))
        assertTrue(queued, queued.contains("1700000000000"))
        assertEquals("PAUSED", page.call("locationrecorder", "get", "trip").await().value.asMap()["status"])
        // Pausing a recorder already paused is rejected.
        assertFalse(page.call("locationrecorder", "pause", "trip").await().resolved)
    }
}
