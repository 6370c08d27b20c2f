/*
 * Decides, from a server-supplied filtering mode, whether synchronization errors are sent as
 * events to the "PRPCClientStore" logbook. configure must run first: until then the mode is NONE
 * and reportError sends nothing. reportError gathers recent log history, builds the event with
 * device and synchronization details, and opens, logs to and closes the logbook. The filter
 * registered in configure runs again inside ClientStoreAnalyticsManager.logEvent, which drops
 * network failures under ALL_BUT_NETWORK_FAILURES.
 */
package com.lanritec.mobile.offline.clientstore.analytics

import android.os.Build
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService
import com.lanritec.mobile.offline.clientstore.ErrorCode
import com.lanritec.mobile.offline.clientstore.control.SynchController
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import org.json.JSONException
import org.json.JSONObject

internal object ClientStoreErrorReporter {

    /**
     * The filter lambda reads this property on each call, so a later configure changes the
     * filtering of an already registered filter.
     */
    private var filteringMode: SynchronizationErrorTypeFilteringMode =
        SynchronizationErrorTypeFilteringMode.NONE

    fun configure(clientStoreAnalyticsConfig: JSONObject) {
        filteringMode = parseFilteringMode(clientStoreAnalyticsConfig)
        // Registering under the same logbook name replaces any filter stored by an earlier
        // configure call.
        ClientStoreAnalyticsManager.registerEventFilter("PRPCClientStore") { type, eventData ->
            // Filtering must be enabled for the event type AND the event must carry an error code. If the filtering mode
            // is `ALL_BUT_NETWORK_FAILURES`, then there must be no network failure for the log to be logged.
            isFilteringEnabled(type, filteringMode) && eventData["pxClientErrorCode"] != null &&
                    (filteringMode != SynchronizationErrorTypeFilteringMode.ALL_BUT_NETWORK_FAILURES || eventData["pxClientErrorCode"] as Int != ErrorCode.NETWORK_FAILURE.ordinal)
        }
    }

    fun reportError(errorCode: ErrorCode, message: String, controller: SynchController, onFinishedCallback: ClientStoreManagerService.SyncListener){
        if (isFilteringEnabled(0, filteringMode)) {
            // Grab event content of the last 15 minutes
            val startTimestamp = System.currentTimeMillis() - 900000L
            // use closes the history source once its entries have been copied into a list.
            val historyContent = Logger.historyOf(
                startTimeMs = startTimestamp).use {
                it.toList()
            }
            // takeLast keeps only the newest 2500 entries; with 3000 entries, the first 500 are
            // dropped.
            sendErrorEvent(
                historyContent.takeLast(2500).joinToString(separator = "\n"),
                errorCode,
                message,
                controller
            )
        }
        // The listener is notified whether or not an event was sent.
        onFinishedCallback.onChanged()
    }

    private fun sendErrorEvent(log: String, code: ErrorCode, message: String, controller: SynchController) {
        // The error code is sent as its enum ordinal, the same value the registered filter
        // compares against ErrorCode.NETWORK_FAILURE.ordinal.
        val eventData = mapOf(
            "pxClientErrorCode" to code.ordinal,
            "pxClientErrorMessage" to message,
            "pxEnd" to  System.currentTimeMillis(),
            "pxLog" to log,
            "pxDeviceManufacturer" to Build.MANUFACTURER,
            "pxDeviceModel" to Build.MODEL,
            "pxOSName" to "Android",
            "pxOSVersion" to Build.VERSION.RELEASE,
            "pxHybridClientVersion" to "8.6.302",
            "pxInstallationId" to controller.clientId,
            "pxSynchronizationId" to controller.syncId,
            "pxSynchronizationTimestamp" to controller.lastSyncTime
        )
        // Application name, URL and user id come from the defaults of openLogbook.
        ClientStoreAnalyticsManager.openLogbook(
            logbookName = "PRPCClientStore"
        )
        ClientStoreAnalyticsManager.logEvent(
            name = "PRPCClientStore",
            type = 0,
            eventData = eventData
        )
        ClientStoreAnalyticsManager.closeLogbook(
            name =  "PRPCClientStore"
        )
    }

    /**
     * Type 0 is the only event type that can pass; NONE turns every type off.
     */
    private fun isFilteringEnabled(type: Int, filteringMode: SynchronizationErrorTypeFilteringMode): Boolean {
        return filteringMode != SynchronizationErrorTypeFilteringMode.NONE &&
                type == 0
    }

    /**
     * A successfully parsed mode is saved to preferences, so a later response without it can reuse
     * the last known value.
     */
    private fun parseFilteringMode(response: JSONObject): SynchronizationErrorTypeFilteringMode {
        try {
            Logger.info("ClientStoreAnalytics", "Parsing server response: $response")
            val mode =
                response.getJSONObject("PRPCClientStore")
                    .getString("synchronizationErrorTypeFilteringMode")
            val filteringMode = SynchronizationErrorTypeFilteringMode.valueOf(mode)
            PegaCoreHolder.getPegaCore().preferences.putString(
                "synchronizationErrorTypeFilteringMode",
                mode
            )
            return filteringMode
        } catch (e: JSONException) {
            // Reached when the response lacks the "PRPCClientStore" object or its mode field, for
            // example the "{}" fallback body; the stored mode is used, or NONE if none was saved.
            val filteringModeStr =
                PegaCoreHolder.getPegaCore().preferences.getString("synchronizationErrorTypeFilteringMode")
            val filteringModeFromLocal =
                SynchronizationErrorTypeFilteringMode.valueOf(filteringModeStr ?: "NONE")
            Logger.warning(
                "ClientStoreAnalytics",
                "Error initializing filtering mode. Setting to $filteringModeFromLocal"
            )
            return filteringModeFromLocal
        } catch (e: IllegalArgumentException) {
            // Reached when the server names a mode that SynchronizationErrorTypeFilteringMode does
            // not define; that value is not saved to preferences.
            val filteringModeFromLocal = SynchronizationErrorTypeFilteringMode.NONE
            Logger.warning(
                "ClientStoreAnalytics",
                "Invalid filtering mode was passed to analytics configuration. " +
                        "Setting to $filteringModeFromLocal"
            )
            return filteringModeFromLocal
        }
    }
}
