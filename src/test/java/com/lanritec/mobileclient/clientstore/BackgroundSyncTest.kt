package com.lanritec.mobileclient.clientstore

import android.net.ConnectivityManager
import android.net.Uri
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService.LastEvent
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.sdk.observers.BackgroundEvent
import com.lanritec.mobileclient.sdk.utils.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** A synchronisation that fails on the network while the app is in the background is handed to WorkManager, which runs it once the network is back. */
class BackgroundSyncTest : AppTest() {

    @Test
    fun networkFailureInBackgroundIsSyncedByWorkManager() {
        Login.signIn()
        val app = RuntimeEnvironment.getApplication()
        // Going to the background first means a sync that fails on the network is handed to
        // WorkManager instead of only being reported.
        EventBus.dispatch(BackgroundEvent())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Kept so the same network info can be restored once the test brings the network back.
        val network = connectivity.activeNetworkInfo
        // With no active network and the server stopped, the sync started below can only fail on
        // the network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        server.stop()
        ClientStoreManager.getInstance().start()
        // Reads the states of the unique work by its name; the 5-second timeout makes a stuck
        // query fail the test instead of hanging it.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundSynchronizationWork").get(5, TimeUnit.SECONDS).map { it.state }
        // Polls until the work exists; it must still be ENQUEUED, not run, while the network is
        // down.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), Login.await { work().takeIf { it.isNotEmpty() } })
        assertEquals(LastEvent.FAILED, ClientStoreManager.getInstance().snapshot.lastEvent)

        // the network is back (the server is reached, the phone reports the network validated): the work runs the sync
        server.restart()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        Login.await {
            // Called on every poll, so the network is reported up again each round until the work
            // and the sync have both succeeded.
            networkUp()
            (work() == listOf(WorkInfo.State.SUCCEEDED) && ClientStoreManager.getInstance().snapshot.lastEvent == LastEvent.SUCCEEDED).takeIf { it } }
        // the server never got the interrupted synchronisation: it has it reset, and the new one keeps the stored tables
        assertEquals(listOf("C-1", "C-2", "C-3"), ClientStoreSyncTest.column("SELECT CustomerID FROM D_Customers ORDER BY 1"))
        // the worker rebuilt the session's OIDC settings from its input, the configured redirect with them
        assertEquals(Uri.parse("com.lanritec.mobileclient.web://redirect"), PegaCoreHolder.pegaCore.getOidcSession().configuration.redirectUri)
    }
}
