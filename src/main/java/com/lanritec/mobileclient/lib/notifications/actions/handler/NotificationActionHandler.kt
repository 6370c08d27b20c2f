/*
 * Handles a tap on a notification action by sending the HTTP request that the chosen action
 * describes. accepts finds the action by the id extra, copies its params, adds any text typed into
 * a reply or post field as Message, then launches a coroutine that builds the request with
 * performRequest, awaits it on the shared authClient and cancels the notification. performRequest
 * sends params as a form body, except for GET, where buildUrl appends them as query parameters.
 */
package com.lanritec.mobileclient.lib.notifications.actions.handler

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.lanritec.mobileclient.lib.notifications.PegaNotification
import com.lanritec.mobileclient.lib.notifications.filter.ActionPayload as Action
import com.lanritec.mobileclient.lib.notifications.filter.NotificationFilter
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Notification action handler that sends the HTTP request described by the selected action.
 */
internal class NotificationActionHandler : NotificationFilter {

    override fun accepts(notification: PegaNotification, intent: Intent, context: Context): Boolean {
        // A missing action id, or an id with no matching action, makes accepts report the intent
        // as not handled.
        val actionId: String = intent.getStringExtra(ACTION_ID_KEY) ?: return false
        val action: Action = notification.actions?.get(actionId) ?: return false
        // The copy lets Message be added without changing the action's own params map.
        val params: MutableMap<String, String> = action.params.toMutableMap()

        // Only the reply and post ids read typed text, each from its own RemoteInput key; any
        // other id, or an intent without RemoteInput results, gives null.
        val messageStr: CharSequence? = when (actionId) {
            ACTION_ID_REPLY -> RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REPLY_VALUE_KEY)
            ACTION_ID_POST -> RemoteInput.getResultsFromIntent(intent)?.getCharSequence(POST_VALUE_KEY)
            else -> null
        }

        // This replaces any Message param the action already had.
        messageStr?.let { params["Message"] = it.toString() }

        Logger.debug("NativeUserActionHandler", "Performing a request ${action.method}: ${action.url} with params = $params")

        // accepts returns true at once; the request and the cancel run later on GlobalScope.
        GlobalScope.launch {
            val call = PegaCoreHolder.pegaCore.authClient.newCall(performRequest(action.url, action.method, params))
            val response = call.await()

            // A null response and a non-2xx code are both logged, and the notification is
            // cancelled in either case.
            if (!(response != null && response.isSuccessful)) {
                Logger.error("NativeUserActionHandler", "Request under ${action.method}: ${action.url} with params = ${action.params} failed " +
                        "with code=${response?.code} and message=${response?.body?.string()}")
            }

            NotificationManagerCompat.from(context).cancel(notification.identifier, notification.getRequestCode())
        }

        return true
    }

    private fun performRequest(url: String, method: String, params: Map<String, String>) : Request {
        val requestBuilder = Request.Builder().url(url)
        val formBuilder = FormBody.Builder()

        for ((key, value) in params) {
            formBuilder.add(key, value)
        }

        // The method is matched case-insensitively, so "patch" becomes PATCH, while "post" or any
        // unknown method such as "FOO" falls through to POST.
        when (method.uppercase()) {
            "GET" -> {
                // GET sends the params as query parameters instead of a form body
                buildUrl(url, params)?.let { requestBuilder.url(it) }
                // If buildUrl returns null, the GET keeps the original url with no params added.
                requestBuilder.get()
            }
            "PUT" -> requestBuilder.put(formBuilder.build())
            "PATCH" -> requestBuilder.patch(formBuilder.build())
            "DELETE" -> requestBuilder.delete(formBuilder.build())
            else -> requestBuilder.post(formBuilder.build())
        }


        return requestBuilder.build()
    }

    /**
     * For params {a=1, Message=hi}, ?a=1&Message=hi is added after any existing query; an
     * unparseable url gives null.
     */
    private fun buildUrl(url: String, params: Map<String, String>): HttpUrl? {
        val newUrlBuilder = url.toHttpUrlOrNull()?.newBuilder()
        for((key, value) in params){
            newUrlBuilder?.addQueryParameter(key, value)
        }
        return newUrlBuilder?.build()
    }

    companion object {
        private const val ACTION_ID_KEY = "pmc_notification_action_id"
        private const val ACTION_ID_REPLY = "reply"
        private const val ACTION_ID_POST = "post"
        private const val REPLY_VALUE_KEY = "pmc_notification_reply_text"
        private const val POST_VALUE_KEY = "pmc_notification_post_text"
    }
}
