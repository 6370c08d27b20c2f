/*
 * Keeps analytics logbooks on disk in two folders under the app files directory: open ones still
 * being written to and closed ones waiting to be sent. On construction it creates both folders and
 * deletes stored logbooks that the event filters do not keep. It then reloads the enabled logbooks
 * as open and starts an AnalyticsSender on the closed folder. After that, startLogbook,
 * recordEvent and endLogbook move a logbook through its life. They rewrite its open file after
 * each change, and on end they rename it with a number, disable it and hand it to the sender.
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import com.lanritec.mobile.offline.clientstore.analytics.ClientStoreAnalyticsManager
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.OkHttpClient
import splitties.init.appCtx
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class LogbookCoordinator(timeout: Long, httpClient: OkHttpClient) {
    /**
     * Both folder fields stay null only if an exception stops ensureDirectories before it assigns
     * them; a failed mkdirs still leaves them set.
     */
    private var openLogbooksDir: File? = null
    private var closedLogbooksDir: File? = null
    private val filesDirPath: String = appCtx.filesDir.path
    /**
     * Keyed by the logbook's original name; a logbook leaves this map once endLogbook has written
     * it as closed or deleted it.
     */
    private val openLogbooks = ConcurrentHashMap<String, Logbook>()
    /**
     * Created in init only when closedLogbooksDir is set, so every use goes through a null-safe
     * call.
     */
    private var logbookUploader: AnalyticsSender? = null

    companion object {
        private val openLogbooksPath = "pmc_analytics${File.separator}open_logbooks"
        private val closedLogbooksPath = "pmc_analytics${File.separator}closed_logbooks"
    }

    init {
        openLogbooks.clear()
        ensureDirectories()

        // Cleanup runs before loading, so deleted files are never read back as open logbooks.
        try {
            cleanupLogbooks()
            loadOpenLogbooks()
        } catch (e: Exception) {
            Logger.error(
                "AnalyticsServiceCordinator",
                e.message ?: "Failed to remove logbooks",
                e
            )
        }
        this.closedLogbooksDir?.let {
            this.logbookUploader = AnalyticsSender(it, timeout, httpClient).apply {
                registerNetworkReceiver()
                scheduleSending()
            }
        }
    }

    /**
     * Create logbooks directories if they don't exist
     */
    private fun ensureDirectories() {
        try {
            openLogbooksDir = File(File(filesDirPath), openLogbooksPath)
            if (openLogbooksDir?.exists() != true) {
                if (openLogbooksDir?.mkdirs() != true) {
                    Logger.error(
                        "AnalyticsServiceCordinator",
                        "Failed to create path ${openLogbooksDir?.path}"
                    )
                }
            }

            closedLogbooksDir = File(File(filesDirPath), closedLogbooksPath)
            if (closedLogbooksDir?.exists() != true) {
                if (closedLogbooksDir?.mkdirs() != true) {
                    Logger.error(
                        "AnalyticsServiceCordinator",
                        "Failed to create path ${closedLogbooksDir?.path}"
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error(
                "AnalyticsServiceCordinator",
                e.message ?: "Failed to initialize logbook storage",
                e
            )
        }
    }

    /**
     * Load open logbooks from file
     */
    private fun loadOpenLogbooks() {
        // Only enabled logbooks are loaded. endLogbook disables a logbook before writing it to the
        // closed folder, so the flag marks which ones were still open.
        openLogbooksDir?.listFiles()?.forEach { logBookFile ->
            val logBook = Logbook.read(logBookFile)
            if (logBook != null && logBook.isEnabled) {
                openLogbooks[logBook.name] = logBook
                Logger.debug(
                    "AnalyticsServiceCordinator",
                    "Logbook '${logBook.name}' loaded as open."
                )
            }
        }
    }

    private fun removeStaleLogbooks(directory: File) {
        directory.listFiles()?.forEach { logbookFile ->
            val logBook: Logbook? = Logbook.read(logbookFile)
            if (logBook != null) {
                // Extract event name excluding the logbook number in case of closed logbooks
                val eventName = logBook.name.substringBeforeLast('_')
                // A logbook is kept only when its event's filter returns true. With no filter
                // registered, the result is false and the file is deleted.
                val isEventIgnored = ClientStoreAnalyticsManager.getEventFilter(eventName)
                    ?.invoke(logBook.event.eventType, logBook.event.eventData) ?: false

                if (!isEventIgnored) {
                    Logbook.delete(directory, logbookFile.name)
                    Logger.debug(
                        "AnalyticsServiceCordinator",
                        "Logbook '${logbookFile.name}' removed"
                    )
                }
            }
        }
    }

    private fun cleanupLogbooks() {
        this.openLogbooksDir?.let { removeStaleLogbooks(it) }
        this.closedLogbooksDir?.let { removeStaleLogbooks(it) }
    }

    fun startLogbook(name: String, applicationName: String, url: String, userId: String) {
        val logBook = Logbook(name, applicationName, userId, url)

        // The earlier logbook is closed or dropped first, so its recorded events are not lost when
        // the new one takes the name.
        if (openLogbooks.containsKey(name)) {
            // End an already running logbook with the same name
            endLogbook(name)
        }

        openLogbooks[name] = logBook
        logBook.writeTo(openLogbooksDir)
    }

    fun endLogbook(name: String) {
        if (openLogbooks.containsKey(name)) {
            val logBook = openLogbooks.getValue(name)
            // A logbook with no events is deleted instead of closed, and the early return skips
            // the flush below.
            if (logBook.isEventEmpty()) {
                openLogbooks.remove(name)
                Logbook.delete(openLogbooksDir, name)
                return
            } else {
                val closedLogbooksCount = closedLogbooksDir?.listFiles()?.size
                // Null means the closed folder is missing or cannot be listed.
                if (closedLogbooksCount == null) {
                    Logger.error(
                        "AnalyticsServiceCordinator",
                        "Failed to end logbook, storage directory does not exist."
                    )
                    return
                } else {
                    // The number starts from how many files are already closed and skips any name
                    // still in use. With 2 closed files, "login" becomes "login_3".
                    var number = closedLogbooksCount + 1
                    while (File(closedLogbooksDir, "${name}_$number").exists()) number++
                    logBook.name = "${name}_$number"
                    logBook.disable()
                    // If the write fails, the name and enabled state are restored, so the logbook
                    // stays open under its original key and file.
                    if (logBook.writeToFile(closedLogbooksDir, logBook.name)) {
                        openLogbooks.remove(name)
                        Logbook.delete(openLogbooksDir, name)
                        logbookUploader?.addLogbook(logBook)
                    } else {
                        logBook.name = name
                        logBook.enable()
                    }
                }
            }
        }
        // This also runs when no logbook with this name was open.
        logbookUploader?.flush()
    }

    fun flush() = logbookUploader?.flush()

    fun recordEvent(name: String, eventType: Int, eventData: Map<String, Any>) {
        if (!openLogbooks.containsKey(name)) {
            throw IllegalStateException("Logbook '$name' is not open")
        }

        val logBook = openLogbooks.getValue(name)
        // The whole logbook is rewritten to its open file after every event, which lets
        // loadOpenLogbooks restore it after a restart.
        logBook.addEvent(eventType, eventData)
        logBook.writeTo(openLogbooksDir)
    }
}
