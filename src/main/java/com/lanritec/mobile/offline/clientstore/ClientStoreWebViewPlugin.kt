/*
 * Exposes the offline client store to JavaScript running in a web view, under the plugin name
 * given by the annotation. The methods called from JavaScript take JavaScriptValue arguments and a
 * Resolver. Where needed they check their arguments, then call the injected
 * ClientStoreManagerService and either resolve the promise with a converted result or reject it
 * with an ErrorEvent that carries an error code name and a message. The plugin registers itself as
 * a service listener when it is constructed and unregisters in deallocate. In between, it turns
 * service callbacks into page events and updates the observable busy and lastError properties.
 * synchronize adds a second, short-lived listener that settles its promise once a sync run reaches
 * an end state.
 */
package com.lanritec.mobile.offline.clientstore

import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService.LastEvent
import com.lanritec.mobile.offline.clientstore.model.Action
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressPhase
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.storage.toSynchronizationItemKey
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.js.Event
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.ObservableValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName
import javax.inject.Inject
import org.json.JSONException

@PluginName(name = "clientstore")
class ClientStoreWebViewPlugin(webView: PMCWebView) : WebViewPlugin(webView), ClientStoreListener {

    @Inject
    lateinit var clientStoreManagerService: ClientStoreManagerService

    /**
     * Injection must finish before the listener is added, because clientStoreManagerService is
     * lateinit and reading it earlier throws UninitializedPropertyAccessException.
     */
    init {
        val component = ClientStoreHolder.component
        component.injectWebViewPlugin(this)
        // The registration made here lasts until deallocate removes it, so every sync status the
        // service reports reaches onSucceeded for the plugin's whole lifetime.
        clientStoreManagerService.addListener(this)
    }

    /**
     * These constant names are the only keys accepted in an action options object;
     * countQueuedActions, getActions and addAction reject any other key with ILLEGAL_ARGUMENTS.
     */
    enum class ActionOption {
        lax, silent, negligible;

        companion object
    }

    /**
     * These names are the only option keys getItemUrl accepts; getItemUrl also fills in a default
     * for each one that is missing.
     */
    enum class VirtualDocumentOption {
        decodeBase64, fileExtension;

        companion object
    }

    /**
     * Constant names are used verbatim as the JavaScript event names, so renaming a constant
     * changes the event that page listeners must subscribe to.
     */
    private enum class PluginEvent {
        actionadded, actionremoved, actionscleared,
        synchronizationstarted, synchronizationsucceeded,
        synchronizationfailed, synchronizationstopped,
        synchronizationprogress;

        /**
         * An empty data map produces a plain Event with no detail, and any entries produce a
         * CustomEvent that carries them as detail; for example, synchronizationstarted.toEvent()
         * gives Event("synchronizationstarted").
         */
        fun toEvent(data: Map<String, Any?> = mapOf()): Event =
            if (data.isEmpty())
                Event(name)
            else
                CustomEvent(name, detail = data)
    }

    /**
     * Holds the running flag of the latest sync status; only onSucceeded updates it, from
     * status.running.
     */
    var busy: JavaScriptValue by ObservableValue(JavaScriptValue(false))

    /**
     * Starts as the error map for ordinal 0 with an empty message, and is replaced with the error
     * map built from each status that onSucceeded receives.
     */
    var lastError: JavaScriptValue by ObservableValue(JavaScriptValue(noErrorMap()))

    // Error code names mapped to their ordinals
    val Error: JavaScriptValue by ObservableValue(
        JavaScriptValue(ErrorCode.values().map { it.name to it.ordinal }.toMap())
    )

    // Synchronization progress phases by name
    val Progress: JavaScriptValue by ObservableValue(
        JavaScriptValue(
            mapOf(
                "REQUEST_SENT" to ProgressPhase.REQUEST_SENT,
                "RESPONSE_INCOMING" to ProgressPhase.RESPONSE_INCOMING,
                "RESPONSE_CONSUMED" to ProgressPhase.RESPONSE_CONSUMED,
                "UPLOAD_STARTED" to ProgressPhase.UPLOAD_STARTED,
                "UPLOAD_COMPLETED" to ProgressPhase.UPLOAD_COMPLETED,
                "DEBUNDLING_STARTED" to ProgressPhase.DEBUNDLING_STARTED,
                "DEBUNDLING_COMPLETED" to ProgressPhase.DEBUNDLING_COMPLETED
            )
        )
    )

    /**
     * Builds the initial lastError value from whatever ErrorCode.fromOrdinal returns for ordinal
     * 0, with an empty message.
     */
    private fun noErrorMap() = buildErrorMap(ErrorCode.fromOrdinal(0), "")

    /**
     * Turns a status snapshot into a name and message map. onSucceeded calls it for every status,
     * successful ones included, so lastError always mirrors the latest snapshot's code; a null
     * message becomes an empty string.
     */
    private fun errorFromStatus(status: SyncSnapshot): Map<String, String> {
        val code = status.errorCode
        val name = ErrorCode.fromOrdinal(code)
        return buildErrorMap(name, status.message.orEmpty())
    }

    private fun buildErrorMap(errorCode: String, message: String): Map<String, String> =
        mapOf("name" to errorCode, "message" to message)

    /**
     * Translates the exception's numeric code into an error name. When the exception has no
     * message, the caller's fallback text is used instead.
     */
    private fun rejectWithStoreException(promise: Resolver, error: ClientStoreException, fallbackMessage: String) {
        val codeName = ErrorCode.fromOrdinal(error.code)
        val message = error.message ?: fallbackMessage
        promise.reject(ErrorEvent(codeName, message))
    }

    /**
     * Goes from the enum to its ordinal and back through fromOrdinal, so the name comes from the
     * same lookup as the other helpers. When the exception has no message, its simple class name
     * becomes the message instead.
     */
    private fun rejectWithException(promise: Resolver, code: ErrorCode, e: Exception) {
        val codeName = ErrorCode.fromOrdinal(code.ordinal)
        val message = e.message ?: e::class.java.simpleName
        promise.reject(ErrorEvent(codeName, message))
    }

    /**
     * Rejects with a fixed message chosen by the caller rather than one taken from an exception.
     */
    private fun rejectWithCode(promise: Resolver, code: ErrorCode, message: String) {
        val codeName = ErrorCode.fromOrdinal(code.ordinal)
        promise.reject(ErrorEvent(codeName, message))
    }

    /**
     * The JavaScript array is passed to the service as a List<String> without checking its
     * elements. Only ClientStoreException becomes a rejection; JSONException is declared and
     * propagates to the caller.
     */
    @Throws(JSONException::class)
    fun getCustomTableSizes(tableNames: JavaScriptValue, promise: Resolver) {
        try {
            promise.resolve(
                JavaScriptValue(clientStoreManagerService.getCustomTableSizes(tableNames.asList() as List<String>))
            )
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get custom table sizes")
        }
    }

    /**
     * Reports the service's auto-sync flag, the one setFileForwardingState toggles, not whether a
     * sync run is currently in progress.
     */
    fun isRunning(promise: Resolver) {
        promise.resolve(JavaScriptValue(clientStoreManagerService.isAutoSyncEnabled))
    }

    fun getItem(type: JavaScriptValue, handle: JavaScriptValue, promise: Resolver) {
        // Both arguments must be present strings, otherwise the call is rejected before the store
        // is touched.
        if (type.isUndefined() || handle.isUndefined() || !type.isString() || !handle.isString()) {
            rejectWithCode(promise, ErrorCode.ILLEGAL_ARGUMENTS, "Expected 2 string arguments: type, handle")
            return
        }
        // A '*' in either value is rejected here, so the single-item lookup only ever receives
        // literal type and handle values.
        if (type.asString().contains('*') || handle.asString().contains('*')) {
            rejectWithCode(promise, ErrorCode.ILLEGAL_ARGUMENTS, "Not allowed '*' char in type or handle property.")
            return
        }
        try {
            val item = clientStoreManagerService.getItem(type.asString(), handle.asString())
            // Items backed by a file are returned with a "url" key instead of "content", so
            // callers must check which key is present.
            val jsContent = item?.let {
                if (it.fileURL == null)
                    mapOf("type" to it.type, "handle" to it.handle, "content" to it.content)
                else
                    mapOf("type" to it.type, "handle" to it.handle, "url" to it.fileURL)
            }

            // A missing item counts as a rejection with ITEM_NOT_FOUND rather than a resolution
            // with null.
            if (jsContent != null)
                promise.resolve(JavaScriptValue(jsContent))
            else
                rejectWithCode(promise, ErrorCode.ITEM_NOT_FOUND, "Item not found.")
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get item")
        }
    }

    fun getItemTypes(promise: Resolver) {
        try {
            promise.resolve(JavaScriptValue(clientStoreManagerService.itemTypes))
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get item types")
        }
    }

    fun getItemUrl(type: JavaScriptValue, handle: JavaScriptValue, options: JavaScriptValue, promise: Resolver) {
        try {
            // The options are copied into a mutable map so that defaults can be added without
            // changing the caller's value.
            val optionsMap = HashMap<String, Any?>()

            if ((!type.isString()) || (!handle.isString())) {
                throw IllegalArgumentException("Invalid type or handle, they must be strings.")
            }

            optionsMap.putAll(options.asMap() as Map<String, Any?>)
            // Any key not named in VirtualDocumentOption fails the require below. For example,
            // {foo: 1} is rejected with the message "Unknown parameters where passed: foo".
            val unknownKeys = optionsMap.keys - VirtualDocumentOption.values().map(VirtualDocumentOption::name)
            require(unknownKeys.isEmpty()) { unknownKeys.joinToString(prefix = "Unknown parameters where passed: ") }

            // Defaults make the service always receive both options. For example, {fileExtension:
            // "pdf"} becomes {fileExtension: "pdf", decodeBase64: false}, and an empty object
            // becomes {decodeBase64: false, fileExtension: "txt"}.
            if (!optionsMap.containsKey(VirtualDocumentOption.decodeBase64.name)) {
                optionsMap[VirtualDocumentOption.decodeBase64.name] = false
            }

            if (!optionsMap.containsKey(VirtualDocumentOption.fileExtension.name)) {
                optionsMap[VirtualDocumentOption.fileExtension.name] = "txt"
            }

            // When the service returns null, the promise is rejected with ITEM_NOT_FOUND rather
            // than resolved with an empty value.
            val url = clientStoreManagerService.getItemUrl(type.asString(), handle.asString(), optionsMap)

            if (url != null) {
                promise.resolve(JavaScriptValue(url))
            } else {
                rejectWithCode(promise, ErrorCode.ITEM_NOT_FOUND, "Item not found.")
            }
        } catch (e: IllegalArgumentException) {
            rejectWithException(promise, ErrorCode.ILLEGAL_ARGUMENTS, e)
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get item Url.")
        }
    }

    fun getItems(request: JavaScriptValue, promise: Resolver) {
        try {
            // Every array element must be an object; null elements and non-object elements throw
            // with different messages before any lookup happens.
            val matchers = when {
                !request.isArray() -> throw IllegalArgumentException("Expected one argument array")
                else -> request.asList().map { item ->
                    item as? Map<String, Any?> ?: throw IllegalArgumentException(
                        if (item == null)
                            "Can't get items for null matcher"
                        else
                            "Invalid item matcher. The matcher is expected to be an object"
                    )
                }
            }
            // Each matcher object is cast to string values and turned into a synchronization item
            // key, and all the keys go to the service in one call.
            val items = clientStoreManagerService.getItems(
                matchers.map { @Suppress("UNCHECKED_CAST") (it as Map<String, String>).toSynchronizationItemKey() }
            )
            // The items are shaped the same way as in getItem: file-backed items carry "url", all
            // others carry "content".
            val jsValues = items.map {
                if (it.fileURL == null)
                    mapOf("type" to it.type, "handle" to it.handle, "content" to it.content)
                else
                    mapOf("type" to it.type, "handle" to it.handle, "url" to it.fileURL)
            }
            promise.resolve(JavaScriptValue(jsValues))
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get items")
        } catch (e: IllegalArgumentException) {
            // The specific validation message is dropped here; any IllegalArgumentException
            // reaches JavaScript only as the generic "Illegal arguments" text.
            rejectWithCode(promise, ErrorCode.ILLEGAL_ARGUMENTS, "Illegal arguments")
        }
    }

    fun getItemStats(promise: Resolver) {
        try {
            // Each storage item is converted through its own toMap, so the resolved value is an
            // array of plain objects.
            promise.resolve(JavaScriptValue(clientStoreManagerService.storageItems.map { it.toMap() }))
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed calculate item stats")
        }
    }

    fun getStorageSize(promise: Resolver) {
        try {
            promise.resolve(JavaScriptValue(clientStoreManagerService.offlineStorageSize))
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to calculate offline storage size.")
        }
    }

    fun countQueuedActions(optionsObj: JavaScriptValue, promise: Resolver) {
        // Keys left out of the options object read as null below, so the service receives null,
        // not false, for each option that was not given.
        val options = optionsObj.asMap() as Map<String, Any?>
        val unknownKeys = options.keys - ActionOption.values().map(ActionOption::name)

        if (unknownKeys.isNotEmpty()) {
            rejectWithCode(promise, ErrorCode.ILLEGAL_ARGUMENTS, unknownKeys.joinToString(prefix = "Unknown parameters where passed: "))
            return
        }

        try {
            promise.resolve(
                JavaScriptValue(
                    clientStoreManagerService.countQueuedActions(
                        options[ActionOption.lax.name] as Boolean?,
                        options[ActionOption.silent.name] as Boolean?,
                        options[ActionOption.negligible.name] as Boolean?,
                    )
                )
            )
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to count queued actions")
        }
    }

    fun getActions(getDetails: JavaScriptValue, options: JavaScriptValue, promise: Resolver) {
        val actionOptions = options.asMap() as Map<String, Any?>
        val unknownKeys = actionOptions.keys - ActionOption.values().map(ActionOption::name)

        if (unknownKeys.isNotEmpty()) {
            rejectWithCode(promise, ErrorCode.ILLEGAL_ARGUMENTS, unknownKeys.joinToString(prefix = "Unknown action options where passed: "))
            return
        }

        try {
            // The same getDetails flag is used twice: once for the query and once to decide how
            // much each action's map contains.
            val allMaps = clientStoreManagerService.getQueuedActions(
                getDetails.asBoolean(),
                actionOptions[ActionOption.lax.name] as Boolean?,
                actionOptions[ActionOption.silent.name] as Boolean?,
                actionOptions[ActionOption.negligible.name] as Boolean?
            )
                .map { it.toMap(getDetails.asBoolean()) }

            // All action maps are merged into one object. When two maps share a key, the value
            // from the later action overwrites the earlier one.
            val flatMap = HashMap<String, Any?>().apply {
                allMaps.forEach { item ->
                    item.forEach { put(it.key, it.value) }
                }
            }

            promise.resolve(JavaScriptValue(flatMap))
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get actions list")
        }
    }

    fun removeAction(id: JavaScriptValue, promise: Resolver) {
        try {
            // An undefined id is turned into an ILLEGAL_ARGUMENTS rejection that keeps the
            // exception's message.
            if (id.isUndefined()) {
                throw IllegalArgumentException("Expected one argument: id action")
            }

            clientStoreManagerService.removeAction(id.asNumber())
            promise.resolve()
        } catch (e: IllegalArgumentException) {
            rejectWithException(promise, ErrorCode.ILLEGAL_ARGUMENTS, e)
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to remove action with id: $id")
        }
    }

    @Throws(JSONException::class)
    fun executeQuery(query: JavaScriptValue, args: JavaScriptValue, targetTableName: JavaScriptValue, promise: Resolver) {
        try {
            // The arguments array is passed through unchanged. A missing target table name becomes
            // null through asStringOrNull, and JSONException is declared rather than caught.
            promise.resolve(
                JavaScriptValue(clientStoreManagerService.executeQuery(query.asString(), args.asList(), targetTableName.asStringOrNull()))
            )
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed execute query")
        }
    }

    fun setFileForwardingState(state: JavaScriptValue, promise: Resolver) {
        try {
            // The JavaScript name refers to file forwarding, but this call switches the service's
            // auto-sync, the same flag that isRunning reports.
            clientStoreManagerService.setAutoSync(state.asBoolean())
            promise.resolve()
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to set file forwarding state")
        }
    }

    fun setMaxActionsPerRequest(number: JavaScriptValue, promise: Resolver) {
        try {
            // The number is truncated by toInt, so a fractional value such as 2.7 sets a batch
            // size of 2.
            clientStoreManagerService.setBatchSize(number.asNumber().toInt())
            promise.resolve()
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to max number of actions per request")
        }
    }

    fun reportTypes(types: JavaScriptValue, promise: Resolver) {
        try {
            // Each type name is passed to addItemType one at a time. There is no
            // ClientStoreException handler here, so only argument errors become rejections.
            require(types.isArray()) { "Reported types must be passed as an array of strings (type names)" }
            (types.asList() as List<String>).forEach { type -> clientStoreManagerService.addItemType(type) }
            promise.resolve()
        } catch (e: IllegalArgumentException) {
            rejectWithException(promise, ErrorCode.ILLEGAL_ARGUMENTS, e)
        }
    }

    fun synchronize(promise: Resolver) {
        // This one-off listener exists only to settle the promise for this call. It ignores every
        // callback except onSucceeded, which is where the service delivers status snapshots.
        object : ClientStoreListener {
            private lateinit var finishCallback: (status: SyncSnapshot?) -> Unit

            override fun onStarted() {}
            override fun onFailed() {}
            override fun onStopped() {}
            /**
             * The callback runs for every snapshot, not only the final one. The listener
             * unregisters itself first once the snapshot shows an end state, so later runs no
             * longer reach this promise.
             */
            override fun onSucceeded(fullSync: Boolean, status: SyncSnapshot?) {
                if (isFinished(status)) {
                    clientStoreManagerService.removeListener(this)
                }
                finishCallback(status)
            }

            override fun onProgress(progress: Double, step: Int) {}

            /**
             * A null snapshot also counts as finished; otherwise a missing status would leave the
             * listener registered with nothing to settle.
             */
            private fun isFinished(status: SyncSnapshot?): Boolean =
                status == null || status.lastEvent == LastEvent.SUCCEEDED || status.lastEvent == LastEvent.FAILED ||
                    status.lastEvent == LastEvent.STOPPED

            /*
             * Registers this listener and starts synchronization; every status update is passed to {callback}
             * and the listener unregisters itself once synchronization has succeeded, failed or been stopped.
             */
            fun start(callback: (status: SyncSnapshot?) -> Unit) {
                // The callback is stored and the listener added before startSync, so a status
                // reported straight away during the start call is not missed.
                finishCallback = callback
                clientStoreManagerService.addListener(this)
                clientStoreManagerService.startSync(false)
            }
        }.start { status ->
            when {
                // A STARTED snapshot matches none of these branches, so the promise stays pending
                // until a later snapshot with an end state arrives.
                status != null && status.lastEvent == LastEvent.SUCCEEDED -> promise.resolve()
                status != null && status.lastEvent == LastEvent.FAILED -> {
                    // A failure rejects with the code and message from the snapshot itself, and
                    // uses fixed text only when the snapshot has no message.
                    val codeName = ErrorCode.fromOrdinal(status.errorCode)
                    val message = status.message ?: "Synchronization failed"
                    promise.reject(ErrorEvent(codeName, message))
                }
                status != null && status.lastEvent == LastEvent.STOPPED ->
                    rejectWithCode(promise, ErrorCode.INTERNAL, "Synchronization stopped")
                status == null -> rejectWithCode(promise, ErrorCode.INTERNAL, "Synchronization status is empty")
            }
        }
    }

    fun flush(promise: Resolver) {
        // The promise resolves right after stopSync returns, without waiting for a STOPPED status
        // to arrive through the listeners.
        clientStoreManagerService.stopSync()
        promise.resolve()
    }

    fun writeItem(itemsWithActions: JavaScriptValue, actions: JavaScriptValue, promise: Resolver) {
        try {
            // The second argument may be absent or null; only a value that is neither of these nor
            // an array is rejected.
            require(actions.isUndefined() || actions.isNull() || actions.isArray()) { "Invalid second argument. Expected: array of action objects" }

            // Every element of the first array must be an object, checked in order; the first bad
            // element aborts the whole write before anything is stored.
            val itemsWithActionsValues = when {
                !itemsWithActions.isArray() -> throw IllegalArgumentException("Invalid first argument. Expected: array of item objects")
                else -> itemsWithActions.asList().map { item ->
                    item as? Map<String, Any?> ?: throw IllegalArgumentException(
                        if (item == null)
                            "Item can't be created from null object"
                        else
                            "Invalid item format. Item is expected as JavaScript object"
                    )
                }
            }

            // Each item object is parsed twice, once into the key and once into its attached
            // action list. If two objects parse to equal keys, associate keeps only the later
            // one's actions.
            promise.resolve(
                JavaScriptValue(
                    clientStoreManagerService.writeItems(
                        itemsWithActionsValues.associate { item -> parseItem(item) to parseActionList(item) },
                        parseActionsArray(actions)
                    )
                )
            )
        } catch (e: IllegalArgumentException) {
            rejectWithException(promise, ErrorCode.ILLEGAL_ARGUMENTS, e)
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to write item")
        }
    }

    fun addAction(metadata: JavaScriptValue, data: JavaScriptValue, options: JavaScriptValue, promise: Resolver) {
        try {
            // Both metadata and data must be objects; the options object is then checked for
            // unknown keys the same way the other action calls do it.
            require(metadata.isMap()) { "metadata parameter is expected to be an object" }
            require(data.isMap()) { "data parameter is expected to be an object" }

            val actionOptions = options.asMap() as Map<String, Any?>
            val unknownKeys = actionOptions.keys - ActionOption.values().map(ActionOption::name)
            require(unknownKeys.isEmpty()) { unknownKeys.joinToString(prefix = "Unknown parameters where passed: ") }

            // Options that were not given become false here, unlike countQueuedActions and
            // getActions, which pass null. The arguments are passed in the order lax, negligible,
            // silent.
            val action = Action(
                metadata.asMap(),
                data.asMap(),
                actionOptions[ActionOption.lax.name] as Boolean? ?: false,
                actionOptions[ActionOption.negligible.name] as Boolean? ?: false,
                actionOptions[ActionOption.silent.name] as Boolean? ?: false
            )

            promise.resolve(
                JavaScriptValue(clientStoreManagerService.addAction(action))
            )
        } catch (e: IllegalArgumentException) {
            rejectWithException(promise, ErrorCode.ILLEGAL_ARGUMENTS, e)
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to add action to queue")
        }
    }

    fun clearActions(promise: Resolver) {
        try {
            clientStoreManagerService.clearActionQueue()
            promise.resolve()
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to clear actions")
        }
    }

    fun clearItems(promise: Resolver) {
        try {
            clientStoreManagerService.clearLocalStorage()
            promise.resolve()
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to clear items")
        }
    }

    fun deleteItem(type: JavaScriptValue, handle: JavaScriptValue, actions: JavaScriptValue, promise: Resolver) {
        try {
            // The type and handle checks run before the actions check, so the first failing
            // require decides the rejection message.
            require(type.isString()) { "missing or invalid parameter 'type' (expected type string)" }
            require(handle.isString()) { "missing or invalid parameter 'handle' (expected type string)" }
            require(actions.isUndefined() || actions.isNull() || actions.isArray()) { "actions it required to be an array" }

            if (type.isUndefined() || handle.isUndefined()) {
                throw IllegalArgumentException("Expected at least 2 arguments: type, handle")
            }

            clientStoreManagerService.deleteItem(
                type.asString(),
                handle.asString(),
                (actions.asList() as List<Map<String, Any?>>).map { parseAction(it) }
            )
            promise.resolve()
        } catch (e: IllegalArgumentException) {
            rejectWithException(promise, ErrorCode.ILLEGAL_ARGUMENTS, e)
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to delete item")
        }
    }

    fun getActionUrl(actionId: JavaScriptValue, promise: Resolver) {
        try {
            // Only a number is accepted. The id is converted to its string form before the lookup,
            // and a null URL is rejected as "Action not found."
            if (!actionId.isNumber()) {
                throw IllegalArgumentException("Invalid actionId, it must be a number.")
            }

            val url = clientStoreManagerService.getItemUrlForId(actionId.asNumber().toString())

            if (url != null) {
                promise.resolve(JavaScriptValue(url))
            } else {
                rejectWithCode(promise, ErrorCode.ITEM_NOT_FOUND, "Action not found.")
            }
        } catch (e: ClientStoreException) {
            rejectWithStoreException(promise, e, "Failed to get action Url.")
        } catch (e: IllegalArgumentException) {
            rejectWithCode(promise, ErrorCode.ILLEGAL_ARGUMENTS, "Illegal arguments")
        }
    }

    /**
     * Service callbacks with no status are relayed to the page as plain events without detail,
     * built by PluginEvent.toEvent.
     */
    override fun onStarted() {
        dispatchEvent(PluginEvent.actionadded.toEvent())
    }
    override fun onFailed() {
        dispatchEvent(PluginEvent.actionscleared.toEvent())
    }
    override fun onStopped() {
        dispatchEvent(PluginEvent.actionremoved.toEvent())
    }
    /**
     * The progress value and the step number are sent as the event detail, under the keys
     * "progress" and "phase".
     */
    override fun onProgress(progress: Double, step: Int) {
        dispatchEvent(PluginEvent.synchronizationprogress.toEvent(mapOf("progress" to progress, "phase" to step)))
    }
    override fun onSucceeded(fullSync: Boolean, status: SyncSnapshot?) {
        // The event stays null for any lastEvent value without a branch below, and then nothing is
        // dispatched.
        var event: Event? = null
        status?.lastEvent?.let {
            // busy and lastError are updated for every snapshot with a non-null lastEvent, before
            // the event is chosen and including lastEvent values that dispatch nothing.
            busy = JavaScriptValue(status.running)
            lastError = JavaScriptValue(errorFromStatus(status))
            when (status.lastEvent) {
                LastEvent.STARTED -> {
                    event = PluginEvent.synchronizationstarted.toEvent()
                }
                LastEvent.FAILED -> {
                    // The failure event's detail repeats the error name and message that were just
                    // stored in lastError.
                    val errorMap = mapOf("name" to ErrorCode.fromOrdinal(status.errorCode), "message" to status.message)
                    event = PluginEvent.synchronizationfailed.toEvent(errorMap)
                }
                LastEvent.SUCCEEDED -> {
                    // The success event maps the snapshot's fields to the JavaScript names page
                    // code reads: wasFullSync, upsertedItems, deletedItems and
                    // modifiedCustomTables.
                    val syncStats = mapOf(
                        "wasFullSync" to status.complete,
                        "upsertedItems" to status.upserts,
                        "deletedItems" to status.deletes,
                        "modifiedCustomTables" to status.changedTables
                    )
                    event = PluginEvent.synchronizationsucceeded.toEvent(syncStats)
                }
                LastEvent.STOPPED -> {
                    event = PluginEvent.synchronizationstopped.toEvent()
                }
                else -> {}
            }
            // The event is dispatched only after busy and lastError are updated, so listeners that
            // read these properties see the values from this snapshot.
            event?.let(::dispatchEvent)
        }
    }

    /**
     * Removing the listener keeps the service from calling back into this plugin after it has been
     * deallocated; listeners that synchronize added for unfinished runs are not removed here.
     */
    override fun deallocate() {
        super.deallocate()
        clientStoreManagerService.removeListener(this)
    }
}
