/*
 * Exposes notification features to the web view's JavaScript. Notifications posted on the EventBus
 * as PegaNotification are forwarded to page listeners as custom events. A sticky event covers a
 * notification that arrived before any listener existed. Local notifications are scheduled,
 * cancelled and listed through SchedulerWorker, with each result returned through the given
 * Resolver.
 */
package com.lanritec.mobileclient.lib.notifications

import androidx.appcompat.app.AppCompatActivity
import com.lanritec.mobileclient.lib.notifications.local.LocalNotification
import com.lanritec.mobileclient.lib.notifications.local.SchedulerWorker
import com.lanritec.mobileclient.lib.notifications.local.triggers.IntervalNotificationTrigger
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName

@PluginName(name = "notifications")
class NotificationsPlugin(webView: PMCWebView) : WebViewPlugin(webView) {

    override fun addListener(type: JavaScriptValue) {
        super.addListener(type)

        // Deliver a notification that was posted before any listener was added.
        val stickyEvent = EventBus.getStickyEvent(PegaNotification::class.java)
        if (stickyEvent != null) {
            Logger.debug("notifications", "Consuming previously posted event in onAddEventListener")
            EventBus.removeSticky(PegaNotification::class.java)
            dispatchEvent(stickyEvent.toSdkNotification())
        }
    }

    /**
     * The subscription is made when the plugin is constructed and lives until deallocate().
     */
    private val notificationListener = EventBus.subscribe(PegaNotification::class.java) { pegaNotification: PegaNotification ->
        EventBus.removeSticky(PegaNotification::class.java)
        dispatchEvent(pegaNotification.toSdkNotification())
    }

    override fun deallocate() {
        super.deallocate()

        // Unsubscribing stops events from being dispatched to a web view that has been released.
        EventBus.unsubscribe(PegaNotification::class.java, notificationListener)
    }

    fun getScheduledNotifications(promise: Resolver) {
        // When either the activity or the web view is missing, the promise resolves at once with
        // an empty list. Otherwise the lookup is posted to the web view's UI thread.
        activity?.apply activity@{
            webView?.apply {
                post(SchedulerIdsRunnable(this@activity, promise))
            } ?: also {
                promise.resolve(JavaScriptValue(listOf<String>()))
            }
        } ?: also {
            promise.resolve(JavaScriptValue(listOf<String>()))
        }
    }

    fun scheduleLocal(notificationJson: JavaScriptValue, promise: Resolver) {
        val notificationMap: Map<String, Any?> = notificationJson.asMap()
        val newNotification = LocalNotification(notificationMap)
        val trigger = newNotification.trigger
        // The interval is in seconds and compared in milliseconds. For example, 600 gives 600000,
        // which is below 900000 and is rejected, while 900 passes.
        if (trigger is IntervalNotificationTrigger && trigger.interval * 1000 < 900000L) {
            promise.reject(ErrorEvent("Interval should not be lower than 900 seconds."))
            return
        }

        val id = SchedulerWorker.scheduleNotification(newNotification)
        Logger.debug(TAG, "Local notification scheduled with id=$id")
        promise.resolve(JavaScriptValue(id))
    }

    fun cancelLocal(id: JavaScriptValue, promise: Resolver) {
        Logger.debug(TAG, "Unscheduling notification with id=$id")
        SchedulerWorker.cancelNotification(id.asString())

        promise.resolve()
    }

    fun cancelAllLocal(promise: Resolver) {
        Logger.debug(TAG, "Unscheduling all local notifications")
        SchedulerWorker.cancelAll()

        promise.resolve()
    }

    private class SchedulerIdsRunnable(private val activity: AppCompatActivity, private val promise: Resolver): Runnable {
        override fun run() {
            // The promise is resolved from the observer callback with whatever list of ids
            // SchedulerWorker delivers.
            SchedulerWorker.observeScheduledNotifications(activity) { promise.resolve(JavaScriptValue(it)) }
        }
    }

    companion object {
        private const val TAG = "NotificationsWebViewPlugin"
    }
}
