package com.lanritec.mobileclient.device

import android.Manifest
import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.room.Room
import com.lanritec.mobile.offline.clientstore.ClientStoreListener
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.SyncSnapshot
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.locationrecorder.LocationRecorder
import com.lanritec.mobileclient.web.locationrecorder.storage.LocationRecorderDatabase
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location as StoredLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The page's `locationrecorder` records the device's locations and hands them to the client store in batches.
 * Its database is process-wide, opened once per JVM: the cases run in name order, the database file's first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LocationRecorderTest : AppTest() {

    @Test
    fun recordsLocationsAndQueuesTheBatch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
        assertTrue(page.init().contains("window.LocationRecorder = legacy"))
        page.listen("locationrecorder", "statuschanged")
        assertEquals("Recorder 'nope' does not exist", page.call("locationrecorder", "start", "nope").await().errorMessage)
        // a configuration names every setting
        assertEquals("Argument 'configuration' is invalid", page.call("locationrecorder", "create", "trip", mapOf("timeFilter" to 1)).await().errorMessage)
        val configuration = mapOf("highAccuracy" to true, "distanceFilter" to 0, "timeFilter" to 1, "workingPeriod" to 0)
        assertTrue(page.call("locationrecorder", "create", "trip", configuration, "{\"case\":\"C-1\"}").await().resolved)
        assertTrue(page.call("locationrecorder", "start", "trip").await().resolved)
        assertEquals(mapOf("identifier" to "trip", "status" to "RECORDING"), page.awaitEvent("locationrecorder", "statuschanged").detail)

        // the platform starts the sampling service the recorder asked for; the device moves
        val started = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().startCommand(0, 1)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.4; time = 1_700_000_000_000 })
        page.waitFor(5000, "stored location") { runBlocking { LocationRecorderDatabase.getDatabase().locationDao().getAll() }.takeIf { it.isNotEmpty() } }

        // pausing flushes the batch into the client store's action queue and stops the sampling
        assertTrue(page.call("locationrecorder", "pause", "trip").await().resolved)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        val queued = page.call("clientstore", "listActions", true, emptyMap<String, Any>()).await().value.toString()
        val batch = Regex("""\{[^{}]*locationsBatchSent[^{}]*\}""").find(queued)?.value.orEmpty()
        assertTrue(queued, batch.contains("recorder_id") && batch.contains("trip"))
        assertTrue(queued, queued.contains("1700000000000"))
        assertEquals("PAUSED", page.call("locationrecorder", "get", "trip").await().value.asMap()["status"])
        assertFalse(page.call("locationrecorder", "pause", "trip").await().resolved)
    }

    @Test
    fun continuesWithADatabaseFileOfSchemaVersion2() {
        val app = RuntimeEnvironment.getApplication()
        val signedIn = Login.signIn()
        // the file the app left before an update: the recorder schema at the version the app declares (2)
        Room.databaseBuilder(app, LocationRecorderDatabase::class.java, "locationRecorder.db").build()
            .run { openHelper.writableDatabase.version = 2; close() }
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, signedIn).setup().get())
        assertEquals(null, page.call("locationrecorder", "create", "old", null).await().errorMessage)
        assertEquals("STOPPED", page.call("locationrecorder", "get", "old").await().value.asMap()["status"])
        // (the recorder's database is this file: the case ran first)
        assertEquals(app.getDatabasePath("locationRecorder.db").path, LocationRecorderDatabase.getDatabase().openHelper.writableDatabase.path)
    }

    @Test
    fun keepsALocationStoredDuringAFlushForTheNextOne() {
        val page = recording("walk")
        val locations = LocationRecorderDatabase.getDatabase().locationDao()
        // the device stores its next location while the flush hands the batch to the client store's queue
        var stored = false
        whenQueued { if (!stored) runBlocking { locations.insert(at(1_700_000_060_000)) }; stored = true }
        // a new attribute flushes while recording, and so does pausing: the second batch has that location
        assertTrue(page.call("locationrecorder", "setAttributes", "walk", "{\"case\":\"C-2\"}").await().resolved)
        assertTrue(page.call("locationrecorder", "pause", "walk").await().resolved)
        val queued = page.call("clientstore", "listActions", true, emptyMap<String, Any>()).await().value.toString()
        assertTrue(queued, queued.contains("1700000060000"))
    }

    @Test
    fun pausesWhileTheAttributesAreUpdated() {
        val page = recording("hike")
        // the pause holds the recorder while its flush hands the batch to the client store's queue
        val inFlush = CountDownLatch(1)
        val release = CountDownLatch(1)
        whenQueued { inFlush.countDown(); release.await() }
        val pause = page.call("locationrecorder", "pause", "hike").also { page.idleBridge() }
        assertTrue(inFlush.await(5, TimeUnit.SECONDS))
        // meanwhile the attributes change: the database's queries run in place, so launch returns once the update waits its turn
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() { override fun executeOnDiskIO(runnable: Runnable) = runnable.run() })
        lateinit var update: Job
        thread { update = CoroutineScope(Dispatchers.Unconfined).launch { LocationRecorder.getInstance().setAttributes("hike", "C-3") } }.join()
        ArchTaskExecutor.getInstance().setDelegate(null)
        release.countDown()
        assertTrue(pause.await().resolved)
        runBlocking { update.join() }
        assertEquals("PAUSED" to "C-3", page.call("locationrecorder", "get", "hike").await().value.asMap().let { it["status"] to it["attributes"] })
    }

    /** A page whose recorder [identifier] is recording, with a location stored. */
    private fun recording(identifier: String): Page {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = Page.of(Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get())
        assertTrue(page.call("locationrecorder", "create", identifier, null).await().resolved)
        assertTrue(page.call("locationrecorder", "start", identifier).await().resolved)
        runBlocking { LocationRecorderDatabase.getDatabase().locationDao().insert(at(1_700_000_000_000)) }
        return page
    }

    private fun at(time: Long) = StoredLocation(timestamp = time, latitude = 52.52, longitude = 13.4, altitude = 0.0,
        accuracy = 5f, altitudeAccuracy = 0f, bearing = 0f, speed = 0f)

    /** Runs [block] each time an action is queued: the client store's queue tells its listeners on the queueing thread. */
    private fun whenQueued(block: () -> Unit) = ClientStoreManager.getInstance().managerService.addListener(object : ClientStoreListener {
        override fun onStarted() = block()
        override fun onFailed() {}
        override fun onStopped() {}
        override fun onSucceeded(successfulPartially: Boolean, successSnapshot: SyncSnapshot?) {}
        override fun onProgress(overallProgress: Double, phaseProgress: Int) {}
    })
}
