/*
 * Loads a list from the server and rebuilds its local cache table. prepare sets the table name and
 * the response parser, then builds the request URL from the list source's type and id. On the IO
 * dispatcher it sends the request and parses the body into items. reindexLocalCache then replaces
 * the cached table with those items inside one transaction. The completion handler gets 200 on
 * success, or an exception with the HTTP status code.
 */
package com.lanritec.mobileclient.web.clientstore

import com.lanritec.mobileclient.lib.configuration.LocaleConfiguration
import com.lanritec.mobileclient.lib.list.ListConfiguration
import com.lanritec.mobileclient.lib.list.ListResponseParser
import com.lanritec.mobileclient.lib.list.RemoteListItem
import com.lanritec.mobileclient.lib.list.RemoteListItemAdapter
import com.lanritec.mobileclient.lib.list.cache.ListCache
import com.lanritec.mobileclient.lib.list.data.ListDataSourceBase
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request

internal class RemoteListDataSource(private val listConfiguration: ListConfiguration,
                           private val configuration: LocaleConfiguration?,
                           scope: CoroutineScope) : ListDataSourceBase(scope) {

    private lateinit var responseParser: ListResponseParser

    override fun prepare(completionHandler: (Throwable?, Int) -> Unit) {
        // tableName belongs to the base class and is set here, so it is only known once prepare
        // has run.
        tableName = listConfiguration.source.id

        val responseAdapter = RemoteListItemAdapter(listConfiguration, configuration)
        val moshi = Moshi.Builder()
            .add(responseAdapter)
            .build()
        responseParser = ListResponseParser(moshi)

        // The result is the server URL plus mobile/v1/list/source/ followed by the source type and
        // then the source id.
        val url = PegaCoreHolder.pegaCore.getServerUrl()?.newBuilder()
            ?.addPathSegments("mobile/v1/list/source/")
            ?.addPathSegment(listConfiguration.source.type)
            ?.addPathSegment(listConfiguration.source.id)
            ?.build()

        // Without a server URL, no request is launched and this call returns after logging.
        if (url == null) {
            Logger.warning("RemoteListDataSource", "Unable to execute query as list url == null")
            return
        }

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        scope.launch(Dispatchers.IO) {
            Logger.debug("RemoteListDataSource", "Executing list data source request")
            val requestTime = System.currentTimeMillis()
            val response = PegaCoreHolder.pegaCore.authClient
                .newCall(request)
                .await()

            // A null response counts as a failure, and code 0 is reported.
            if (response?.isSuccessful == true) {
                Logger.debug("RemoteListDataSource", "Response received, request time: ${System.currentTimeMillis() - requestTime} ms.")

                // An empty or unparsable body still clears the local cache
                reindexLocalCache(response.body?.let { responseParser.fromJson(it) } ?: emptySequence())

                completionHandler(null, 200)
            }
            else {
                val errorMessage = "List source call failed, error code = ${response?.code}}"
                Logger.debug("RemoteListDataSource", "Null or unsuccessful response, request time: ${System.currentTimeMillis() - requestTime} ms.")
                completionHandler(Exception(errorMessage), response?.code ?: 0)
            }
        }
    }

    private fun reindexLocalCache(sequence: Sequence<RemoteListItem>): Int {
        // indexed stays false unless the drop, create and insert all succeed.
        indexed = false
        val startTime = System.currentTimeMillis()
        try {
            // Dropping, recreating and filling the table share one transaction. If any step
            // throws, setTransactionSuccessful is skipped and endTransaction rolls the changes
            // back, so the previous table stays in place.
            ListCache.getDatabase().beginTransaction()

            ListCache.schema.dropTable(tableName)
            ListCache.schema.createTable(tableName)
            ListCache.dao.insertAll(tableName, sequence)

            ListCache.getDatabase().setTransactionSuccessful()

            indexed = true
        } catch (e: Exception) {
            Logger.error("RemoteListDataSource", "Reindexing of local cache failed", e)
        } finally {
            // The transaction is ended whether or not it succeeded, so the database is not left
            // holding an open transaction.
            ListCache.getDatabase().endTransaction()
        }
        return Logger.debug("RemoteListDataSource","Reindexing finished, total reindexing time: ${System.currentTimeMillis() - startTime} ms.")
    }

    companion object
}
