/*
 * Runs as a WorkManager background job that uploads device logs when the server asks for them.
 * enqueue reads the signed-in user's subject claim and the server URL, stores them as input data,
 * and schedules a one-time request that waits for a network connection. doWork reads that input
 * back and asks the server for a log trigger. It queries the local log history and posts it with
 * LogSender only when the trigger names a log level.
 */
package com.lanritec.mobileclient.sdk.log.retrieval

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.Data
import androidx.work.workDataOf
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.LogLevel
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.UserInfo
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Worker that sends stored device logs to the server when the server asks for them. */
internal class LogRetrieval(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Any throwable ends as Result.failure, which WorkManager does not retry; this includes
     * missing or unparseable input. A trigger without a log level still counts as success, with
     * nothing sent.
     */
    override fun doWork(): Result {
        Logger.debug(TAG, "Worker has been started")
        return try {
            val username = getRequiredInput(inputData, PARAM_USERNAME)
            val serviceUrl = getRequiredInput(inputData, PARAM_SERVICE_URL).toHttpUrlOrNull() ?: throw IllegalArgumentException("Unable to parse serviceUrl")
            // runBlocking holds the worker thread until fetching and sending finish, because
            // doWork must return its Result synchronously.
            runBlocking {
                val request = LogTriggerRequestFetcher(serviceUrl).fetchLogTriggerRequest(username)
                if (request.hasLogLevel()) {
                    Logger.debug(TAG, "Detected request for mobile logs: $request")
                    val logs = queryLogs(request)
                    Logger.debug(TAG, "Sending ${logs.size} logs to the server")
                    // Closing the response at once releases its connection and body.
                    LogSender(serviceUrl).send(username, logs).close()
                }
            }
            Result.success()
        } catch (t: Throwable) {
            Logger.error(TAG, "Work failed", t)
            Result.failure()
        }
    }

    private fun getRequiredInput(inputData: Data, key: String): String {
        return inputData.getString(key) ?: throw IllegalArgumentException("Parameter $key is not defined")
    }

    /**
     * Fills gaps in the trigger: no level falls back to VERBOSE's name, no start to 0, and no end
     * to the current time. So a trigger that carries only a level covers the whole stored history
     * up to now. use closes the history source even if toList throws.
     */
    private fun queryLogs(request: LogTriggerRequest): List<String> {
        val logLevel = LogLevel.fromName(request.logLevel ?: LogLevel.VERBOSE.name).level
        val startTimestamp = request.startTimestamp ?: 0L
        val endTimestamp = request.endTimestamp ?: System.currentTimeMillis()
        Logger.historyOf(logLevel, startTimestamp, endTimestamp).use {
            return it.toList()
        }
    }

    companion object {
        private const val TAG = "LogRetrieval"
        private const val PARAM_USERNAME = "param_username"
        private const val PARAM_SERVICE_URL = "param_service_url"

        fun enqueue(context: Context) {
            val username = PegaCoreHolder.pegaCore.getOidcSession().getSessionInfo().getClaim<String>(UserInfo.Key.SUBJECT)
            // Without a subject claim nothing is scheduled, while a missing server URL throws to
            // the caller. Each call adds a separate request, not unique work.
            if (username != null) {
                val serviceUrl = PegaCoreHolder.pegaCore.getServerUrl() ?: throw IllegalStateException("Pega serviceURL should be defined")
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val data = workDataOf(PARAM_USERNAME to username, PARAM_SERVICE_URL to serviceUrl.toString())
                val workRequest = OneTimeWorkRequestBuilder<LogRetrieval>()
                    .setInputData(data)
                    .setConstraints(constraints)
                    .build()
                WorkManager.getInstance(context).enqueue(workRequest)
            }
        }
    }
}
