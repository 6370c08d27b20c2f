package com.lanritec.mobileclient.device

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.sdk.log.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import splitties.init.appCtx
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** J24: on start the app asks the server whether it wants the device's logs and, if so, sends them. */
class LogRetrievalTest : AppTest() {

    @Test
    fun requestedLogsAreSentOnce() {
        Login.signIn()
        Logger.error("LogRetrievalTest", "something broke")
        // the next start: the login screen (signed in) asks pzCheckMobileLogsRequest for ann's pending request (DEBUG)
        Login.launch()
        val sent = Login.await { networkUp(); deviceLogs().takeIf { it.isNotEmpty() } }
        assertTrue(sent.single(), sent.single().contains("something broke"))

        // the upload fulfilled the request: the start after that finds none and sends nothing
        Login.launch()
        Login.await { networkUp(); succeeded().takeIf { it == 2 } }
        assertEquals(1, deviceLogs().size)
    }

    /** The phone's part: the network the work waits for is reported up (validated) to those listening. */
    private fun networkUp() {
        val connectivity = appCtx.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    private fun deviceLogs(): List<String> = server.stateDir().resolve("events.jsonl").let { file ->
        if (Files.exists(file)) Files.readAllLines(file).filter { "DeviceLogs" in it } else emptyList()
    }

    private fun succeeded(): Int = WorkManager.getInstance(appCtx)
        .getWorkInfos(WorkQuery.Builder.fromTags(listOf("com.lanritec.mobileclient.sdk.log.retrieval.LogRetrieval"))
            .addStates(listOf(WorkInfo.State.SUCCEEDED)).build()).get(5, TimeUnit.SECONDS).size
}
