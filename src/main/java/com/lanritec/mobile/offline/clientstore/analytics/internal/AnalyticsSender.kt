/*
 * Uploads closed logbooks to their server URLs in batches, on a fixed-delay background schedule.
 * At construction it reads every file in the closed-logbook directory and queues each one that
 * parses and is disabled; later logbooks arrive through addLogbook. Each run checks connectivity,
 * drains the queue, groups the logbooks by url and posts each group asynchronously with OkHttp. On
 * success the group's files are deleted; on an I/O failure the group goes back to the front of the
 * queue. flush cancels the schedule, sends at once and reschedules, and the network receiver calls
 * flush when connectivity returns, once registerNetworkReceiver has been called.
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import splitties.init.appCtx
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The default executor has one thread (CORE_POOL_SIZE), so scheduled sends run one after another
 * on it.
 */
class AnalyticsSender(
    private val closedLogbookStorage: File,
    private val sendIntervalSeconds: Long,
    private val okHttpClient: OkHttpClient,
    private val scheduledExecutorService: ScheduledExecutorService = Executors.newScheduledThreadPool(CORE_POOL_SIZE)
) {
    /**
     * Guards only sendTask; the queue uses its own monitor, and sendPendingLogbooks uses the
     * instance monitor.
     */
    private val lock = Any()
    private var sendTask: ScheduledFuture<*>? = null
    /**
     * Shared by callers, the executor thread and OkHttp callback threads, so each access
     * synchronizes on the list itself.
     */
    private val pendingLogbooks = ArrayList<Logbook>()
    private val receiver = NetworkReceiver()

    init {
        pendingLogbooks.clear()
        // The queue starts with whatever closed logbooks are already on disk, so they are sent on
        // the first run.
        loadClosedLogbooks()
    }

    fun addLogbook(logbook: Logbook) {
        synchronized(pendingLogbooks) {
            pendingLogbooks.add(logbook)
        }
    }

    fun scheduleSending() {
        synchronized(lock) {
            // While a task is scheduled, further calls do nothing, so calling this twice still
            // leaves one task.
            if (sendTask == null) {
                val task = Runnable {
                    Logger.info("AnalyticsSender", "Sending task waking up")
                    sendPendingLogbooks()
                }
                // The first run comes one full interval after scheduling; with an interval of 60,
                // it runs at 60 s, then 60 s after each run ends.
                sendTask = scheduledExecutorService.scheduleWithFixedDelay(
                    task,
                    sendIntervalSeconds,
                    sendIntervalSeconds,
                    TimeUnit.SECONDS
                )
                Logger.info("AnalyticsSender", "Sending task scheduled")
            }
        }
    }

    fun flush() {
        // cancel(false) lets a run already in progress finish, and the @Synchronized send below
        // waits for it.
        cancelSendTask()
        // Runs on the caller's thread, which is the broadcast thread when the receiver triggers
        // it; only the draining and grouping happen here, because the requests are enqueued.
        sendPendingLogbooks()
        scheduleSending()
    }

    fun registerNetworkReceiver() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        appCtx.registerReceiver(receiver, filter)
        Logger.info("AnalyticsSender", "Registered for network state change")
    }

    private fun cancelSendTask() {
        synchronized(lock) {
            sendTask?.cancel(false)
            sendTask = null
            Logger.info("AnalyticsSender", "Sending task canceled")
        }
    }

    private fun loadClosedLogbooks() {
        closedLogbookStorage.listFiles()?.forEach { file ->
            val logbook = Logbook.read(file)
            // Enabled logbooks are still collecting events, so only disabled ones are treated as
            // ready to send.
            if (logbook != null && !logbook.isEnabled) {
                addLogbook(logbook)
                Logger.debug("AnalyticsSender", "Logbook '${logbook.name}' loaded as closed.")
            }
        }
    }

    /**
     * The instance monitor keeps scheduled runs and flush calls from draining and sending at the
     * same time.
     */
    @Synchronized
    private fun sendPendingLogbooks() {
        // The queue is left untouched, so its logbooks wait for the next run or for a flush from
        // the receiver.
        if (!hasNetworkConnection()) {
            Logger.info("AnalyticsSender", "Network unavailable")
            return
        }
        val logbooksToSend = drainPending()
        // For example, two logbooks with url A and one with url B give two requests.
        val logbooksByUrl = logbooksToSend.groupBy { logbook -> logbook.url }
        if (logbooksByUrl.isEmpty()) {
            Logger.info("AnalyticsSender", "No logbooks to send")
            return
        }
        logbooksByUrl.forEach { (url, logbooks) ->
            sendBatch(logbooks, url)
        }
    }

    private fun hasNetworkConnection(): Boolean {
        val connectivityManager =
            appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetworkInfo
        return network != null && network.isConnectedOrConnecting
    }

    private fun sendBatch(
        logbooks: List<Logbook>,
        url: String
    ) {
        val requestBody = createRequestBody(logbooks)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // enqueue returns at once, and the callback runs later on an OkHttp thread. The group is
        // already out of the queue, so a later run does not send it twice.
        okHttpClient.newCall(request).enqueue(createCallback(logbooks))
    }

    private fun createRequestBody(logbooks: List<Logbook>): RequestBody {
        return LogbookRequestBody(logbooks)
    }

    private fun createCallback(logbooks: List<Logbook>): Callback {
        return object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response body whether or not the call succeeded.
                response.use {
                    if (!response.isSuccessful) {
                        Logger.warning("AnalyticsSender", "Logbooks not sent - code ${response.code}")
                        return
                    }
                    Logger.info("AnalyticsSender", "Logbooks sent successfully")
                    deleteLogbookFiles(logbooks)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Logger.warning("AnalyticsSender", "Sending logbooks failed")
                // Index 0 puts the failed logbooks back ahead of anything queued since, so they
                // are retried first.
                requeuePending(logbooks)
            }
        }
    }

    private fun drainPending(): List<Logbook> {
        val result: MutableList<Logbook> = mutableListOf()
        // Copying and clearing under one lock means a logbook added while a send is in progress
        // goes to the next run.
        synchronized(pendingLogbooks) {
            result.addAll(pendingLogbooks)
            pendingLogbooks.clear()
        }
        return result
    }

    private fun deleteLogbookFiles(logbooks: List<Logbook>) {
        logbooks.forEach { logbook ->
            val logbookFile = File(closedLogbookStorage, logbook.name)
            if (!logbookFile.exists()) return@forEach
            val result = logbookFile.delete()
            if (!result) {
                Logger.warning("AnalyticsSender", "File ${logbookFile.path} was not deleted")
            }
        }
    }

    private fun requeuePending(logbooks: List<Logbook>) {
        synchronized(pendingLogbooks) {
            // For example, a queue of [C] with [A, B] requeued becomes [A, B, C].
            pendingLogbooks.addAll(0, logbooks)
        }
    }

    inner class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            Logger.info("AnalyticsSender", "Network status changed!")
            // flush also restarts the schedule, so the periodic sending resumes once the network
            // is back.
            if (hasNetworkConnection()) {
                flush()
            }
        }
    }

    companion object {
        private const val CORE_POOL_SIZE = 1
    }
}
