package com.lanritec.mobileclient.clientstore

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.OIDCConfigurationAdapter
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

/** J14: a synchronisation that fails on the network while the app is in the background is handed to WorkManager. */
class BackgroundSyncTest : AppTest() {

    @Test
    fun networkFailureInBackgroundSchedulesWork() {
        Login.signIn()
        val app = RuntimeEnvironment.getApplication()
        EventBus.dispatch(BackgroundEvent())
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        server.stop()
        ClientStoreManager.getInstance().start()
        val work = Login.await {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundSynchronizationWork").get(5, TimeUnit.SECONDS).takeIf { it.isNotEmpty() }
        }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        assertEquals(LastEvent.FAILED, ClientStoreManager.getInstance().snapshot.lastEvent)
    }

    /** The worker rebuilds the OIDC settings from its input: the configured redirect must survive the round trip. */
    @Test
    fun workerInputKeepsTheConfiguredRedirect() {
        val adapter = OIDCConfigurationAdapter()
        val configuration = adapter.fromJson(adapter.toJson(PegaCoreHolder.pegaCore.getOidcSession().configuration))!!
        assertEquals(Uri.parse("com.lanritec.mobileclient.web://redirect"), configuration.redirectUri)
    }
}
