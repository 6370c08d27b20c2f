package com.lanritec.mobile.offline.clientstore.analytics

import com.lanritec.mobile.offline.clientstore.analytics.internal.LogbookCoordinator
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.UserInfo

internal object ClientStoreAnalyticsManager {

    /**
     * Built on first access to this object, so PegaCoreHolder must already hold a core with an
     * HTTP client by then.
     */
    private val analyticsLogger : LogbookCoordinator = LogbookCoordinator(
        300L,
        PegaCoreHolder.getPegaCore().authClient
    )
    /**
     * One filter per logbook name; registering again under the same name replaces the earlier
     * filter.
     */
    private val logbookEventFilters: MutableMap<String, (type: Int, eventData: Map<String, Any>) -> Boolean> = mutableMapOf()

    /**
     * Opens a logbook with the given name.
     *
     * @param logbookName The name of the logbook; used to distinguish from other logbooks.
     * @param url The URL of the logbook, defaults to the event logger service of the server.
     */
    @Synchronized
    fun openLogbook(logbookName: String,
                    appName: String =  PegaCoreHolder.getPegaCore().preferences.getString("application_name") ?: "",
                    url: String = PegaCoreHolder.getPegaCore().getServerUrl()?.newBuilder()?.addPathSegments("EventLogger/EventAlerts/pzEventLoggerService")?.build().toString(),
                    userId: String = PegaCoreHolder.getPegaCore().getOidcSession().getSessionInfo().getClaim<String>(UserInfo.Key.SUBJECT)
                       ?: "unknownUser") {
        // The defaults are evaluated per call, so a change of server URL, app name or signed-in
        // user takes effect on the next open.
        analyticsLogger.startLogbook(name = logbookName, url = url, applicationName = appName, userId = userId)
    }

    /**
     * Terminates a logbook.
     *
     * @param name The name of the logbook to be ended.
     */
    @Synchronized
    fun closeLogbook(name: String) {
        analyticsLogger.endLogbook(name = name)
    }

    @Synchronized
    fun getEventFilter(name: String) = logbookEventFilters[name]

    /**
     * Logs a Logbook event through [LogbookCoordinator.recordEvent], but only when the filter registered for the
     * logbook accepts it. Logbooks without a registered filter log nothing.
     *
     * For instance, the PRPC Client Store registers its filter in [ClientStoreErrorReporter.configure]. This allows
     * to only send the logs when in the conditions that the PRPC instance detailed for the filtering mode.
     *
     * @param name The name of the logbook; used to distinguish from other logbooks.
     * @param type The type of the event.
     * @param eventData The data of the event.
     */
    @Synchronized
    fun logEvent(name: String, type: Int, eventData: Map<String, Any>) {
        // The filter runs under this object's lock, so a filter must not call back into this
        // manager from another thread while waiting on it.
        if (shouldLog(name, type, eventData))
            analyticsLogger.recordEvent(name = name, eventType = type, eventData = eventData)
    }

    @Synchronized
    fun registerEventFilter(logbookName: String, logbookEventFilter: (Int, Map<String, Any>) -> Boolean) {
        logbookEventFilters[logbookName] = logbookEventFilter
    }

    @Synchronized
    private fun shouldLog(name: String, type: Int, eventData: Map<String, Any>): Boolean {
        // A logbook with no registered filter yields false, so its events are dropped rather than
        // sent.
        return logbookEventFilters[name]?.invoke(type, eventData) ?: false
    }

    /**
     * Calls flush on the coordinator and returns whatever flush returns.
     */
    fun getLogger() = analyticsLogger.flush()
}
