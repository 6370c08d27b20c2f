package com.lanritec.mobileclient.device

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.sdk.log.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import splitties.init.appCtx
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** On start the app asks the server whether it wants the device's logs and, if so, sends them. */
class LogRetrievalTest : AppTest() {

    @Test
    fun requestedLogsAreSentOnce() {
        Login.signIn()
        // Logged so the sent logs have a known line to look for.
        Logger.error("LogRetrievalTest", "something broke")
        // the next start: the login screen (signed in) asks pzCheckMobileLogsRequest for ann's pending request (DEBUG)
        Login.launch()
        // networkUp is called on every poll; waits for the DeviceLogs event.
        val sent = Login.await { networkUp(); deviceLogs().takeIf { it.isNotEmpty() } }
        assertTrue(sent.single(), sent.single().contains("something broke"))

        // the upload fulfilled the request: the start after that finds none and sends nothing
        Login.launch()
        // Two succeeded retrievals, one per launch; the second found no request.
        Login.await { networkUp(); succeeded().takeIf { it == 2 } }
        // Still one upload: the second start sent nothing.
        assertEquals(1, deviceLogs().size)
    }

    private fun deviceLogs(): List<String> = server.stateDir().resolve("events.jsonl").let { file ->
        if (Files.exists(file)) Files.readAllLines(file).filter { "DeviceLogs" in it } else emptyList()
    }

    /**
     * Counts succeeded works tagged with the LogRetrieval class name; the 5-second timeout fails a
     * stuck query instead of hanging.
     */
    private fun succeeded(): Int = WorkManager.getInstance(appCtx)
        .getWorkInfos(WorkQuery.Builder.fromTags(listOf("com.lanritec.mobileclient.sdk.log.retrieval.LogRetrieval"))
            .addStates(listOf(WorkInfo.State.SUCCEEDED)).build()).get(5, TimeUnit.SECONDS).size
}
