/*
 * Serves list data from the client store and tracks its sync state. Every StatusHolder event on
 * the EventBus updates lastEvent. A prepare call that has to wait stores its handler, and the next
 * SUCCEEDED, STOPPED or FAILED event calls that handler once. find runs a full-text search on this
 * list's virtual table on the IO dispatcher. buildQuery turns an item's JSON key pairs into a
 * lookup on the data page table and returns the first matching row as a JSON string.
 */
package com.lanritec.mobileclient.web.clientstore

import android.database.Cursor
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService
import com.lanritec.mobile.offline.clientstore.StatusHolder
import com.lanritec.mobile.offline.clientstore.SyncSnapshot
import com.lanritec.mobileclient.lib.buildFtsQuery
import com.lanritec.mobileclient.lib.list.ListConfiguration
import com.lanritec.mobileclient.lib.list.ListItem
import com.lanritec.mobileclient.lib.list.data.CursorQueryExecutor
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.utils.sha256
import com.lanritec.mobileclient.web.search.data.local.PairAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ClientStoreListDataSource(configuration: ListConfiguration,
                           private val clientStore: ClientStoreManager = ClientStoreManager.getInstance(),
                           private val scope: CoroutineScope) : CursorQueryExecutor {

    private val insertKey = "ins_key"

    /**
     * Parses an item's userInfoKey as a JSON list of column/value string pairs, using PairAdapter
     * to read each pair.
     */
    private val keysAdapter: JsonAdapter<List<Pair<String, String>>> = Moshi.Builder()
        .add(PairAdapter())
        .build()
        .adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java)))

    private val dataPageName: String = configuration.source.id

    private val virtualTableName: String
    private var completionHandler: ((Throwable?, Int) -> Unit)? = null
    private var lastEvent: ClientStoreManagerService.LastEvent = ClientStoreManagerService.LastEvent.NONE
    private var findJob: Job? = null

    init {
        // A configured key gives each list its own virtual table
        val virtualTableSuffix = configuration.key?.let { "_${it.sha256()}" } ?: ""
        // For example, source id "orders" with no key gives "virtual_orders". With a key, "_" and
        // the key's sha256 are appended.
        virtualTableName = "virtual_${configuration.source.id}${virtualTableSuffix}"
        EventBus.subscribe(StatusHolder::class.java) { updateStatus(it.status) }
    }

    private fun updateStatus(status: SyncSnapshot) {
        lastEvent = status.lastEvent
        // Only the terminal events complete a waiting prepare. STARTED and any other event return
        // here, so the handler keeps waiting. SUCCEEDED also goes through completeWithError, so
        // the handler gets a null exception with code -1.
        val message = when (status.lastEvent) {
            ClientStoreManagerService.LastEvent.SUCCEEDED -> "Client Store completed, data page $dataPageName is prepared"
            ClientStoreManagerService.LastEvent.STOPPED,
            ClientStoreManagerService.LastEvent.FAILED -> "Client Store failed or stopped, data page $dataPageName is not prepared"
            else -> return
        }

        completeWithError(message = message)
    }

    private fun completeWithError(message: String,
                                  exception: Throwable? = null)
    {
        // With no pending handler, an event only updates lastEvent. The handler is cleared after
        // one call, so each stored prepare completes at most once.
        val completionHandler = completionHandler ?: return
        Logger.debug("ClientStoreListDataSource", message)
        completionHandler(exception, -1)
        this.completionHandler = null
    }

    /**
     * Returns null instead of throwing, so find's callback receives a null cursor when the query
     * fails.
     */
    private fun safeQuery(query: String, bindArgs: Array<String>): Cursor? {
        return try {
            rawQuery(query, bindArgs)
        }
        catch (e: Exception) {
            Logger.error("ClientStoreListDataSource", "Failed to find items for query = $query", e)
            null
        }
    }

    private fun rawQuery(query: String, bindArgs: Array<String>): Cursor
            = clientStore.query(query, bindArgs)

    override fun close() {

    }

    override fun prepare(completionHandlerWithCode: (Throwable?, Int) -> Unit) {
        // The branch depends on the last sync event seen: none, a sync running, or a sync that has
        // finished.
        when (lastEvent) {
            ClientStoreManagerService.LastEvent.NONE -> {
                Logger.debug("ClientStoreListDataSource", "Not starting Client Store. Data page $dataPageName is prepared")
                // No sync has been seen, so the page counts as prepared and the call completes at
                // once with 200. Because lastEvent becomes SUCCEEDED, the next prepare goes to the
                // else branch and starts the client store.
                lastEvent = ClientStoreManagerService.LastEvent.SUCCEEDED
                completionHandlerWithCode(null, 200)
            }
            ClientStoreManagerService.LastEvent.STARTED -> {
                Logger.debug("ClientStoreListDataSource", "Waiting for Client Store to prepare data page $dataPageName")
                // A sync is already running. Completion comes later from updateStatus.
                completionHandler = completionHandlerWithCode
            }
            else -> {
                Logger.debug("ClientStoreListDataSource", "Starting Client Store to prepare data page $dataPageName")
                completionHandler = completionHandlerWithCode
                // The handler is stored before start(), so the terminal event that ends this sync
                // can reach it.
                clientStore.start()
            }
        }
    }

    override fun buildQuery(item: ListItem): String? {
        return try {
            val startTime = System.currentTimeMillis()
            val itemKeys = item.userInfoKey
            val keyPairsList = keysAdapter.fromJson(itemKeys) ?: return null
            val bindArgs = ArrayList<String>()

            // For example, [("id","7"),("type","A")] gives "SELECT * FROM page WHERE id = ? AND
            // type = ?" with bind args ["7","A"], in the same order as the placeholders.
            val query = keyPairsList.joinToString(" AND ") {
                bindArgs.add(it.second)
                "${it.first} = ?"
            }.let {
                "SELECT * FROM $dataPageName WHERE $it"
            }

            rawQuery(query, bindArgs.toTypedArray()).use { cursor ->
                if (cursor.moveToNext()) {
                    val result = JSONObject()
                    cursor.columnNames.forEachIndexed { i, columnName ->
                        when (cursor.getType(i)) {
                            Cursor.FIELD_TYPE_INTEGER -> result.put(columnName, cursor.getLong(i))
                            Cursor.FIELD_TYPE_FLOAT -> result.put(columnName, cursor.getDouble(i))
                            Cursor.FIELD_TYPE_STRING -> result.put(columnName, cursor.getString(i))
                            else -> result.put(columnName, "")
                        }
                    }
                    Logger.debug("ClientStoreListDataSource", "UserInfo queried in ${System.currentTimeMillis() - startTime} ms.")
                    result.toString()
                }
                else {
                    Logger.debug("ClientStoreListDataSource", "Result item with id = $itemKeys not found in $dataPageName LDP.")
                    null
                }
            }
        }
        catch (e: Exception) {
            // Any failure, such as unparsable keys or a query error, is logged and gives null.
            null.also {
                Logger.error("ClientStoreListDataSource", "Failed to retrieve userInfo for item with id = \"${item.userInfoKey}\" from \"$dataPageName\" LDP", e)
            }
        }
    }

    override fun find(phrase: String, completionHandler: suspend (Cursor?) -> Unit) {
        // A new search cancels the job of the previous one.
        findJob?.cancel()
        findJob = scope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            val statement = StringBuilder().apply {
                // user_info is always NULL in search results. With an empty phrase there is no
                // MATCH or ORDER BY, so every indexed row is returned.
                append("SELECT rowid, title, description, status, icon_id as icon, NULL as user_info, $insertKey FROM $virtualTableName")
                when {
                    phrase.isNotEmpty() -> append(" WHERE $virtualTableName MATCH ? ORDER BY rank")
                }
            }.toString()
            // The single bind arg matches the one MATCH placeholder and is left out when the
            // phrase is empty.
            val bindArgs = if (phrase.isNotEmpty()) arrayOf(phrase.buildFtsQuery()) else arrayOf<String>()

            val cursor = safeQuery(statement, bindArgs)
            Logger.debug("ClientStoreListDataSource", "Index queried in ${System.currentTimeMillis() - startTime} ms.")
            completionHandler(cursor)
        }
    }

    companion object
}
