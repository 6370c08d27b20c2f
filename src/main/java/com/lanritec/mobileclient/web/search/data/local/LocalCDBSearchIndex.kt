package com.lanritec.mobileclient.web.search.data.local

import android.database.Cursor
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex
import com.lanritec.mobileclient.sdk.log.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local search over the client store database (CDB): the full-text index table the client store
 * builds from the search configuration it synchronises (`virtual_<name>`). Lists have index tables
 * of their own there (`virtual_<data page>`, read by ClientStoreListDataSource); the search index is
 * the one with the columns searched here: `cid` (the category id), `title`, `description` and the
 * row key `ins_key`.
 */
internal class LocalCDBSearchIndex : LocalSearchIndex() {

    override val keyColumn: String = KEY_COLUMN

    /**
     * Key and value are both the row key column; queryRow parses that value.
     */
    override val valueColumn: String = KEY_COLUMN

    /**
     * The first index table of the client store with the searched columns; read again on each
     * query because a synchronisation may create or drop it.
     */
    override val tableName: String
        get() = findIndexTable() ?: throw IllegalStateException("No client store search index")

    override val isAvailable: Boolean
        get() {
            // Readiness is checked first, so the table lookup only ever queries a ready client
            // store.
            if (!ClientStoreManager.getInstance().isReady()) {
                Logger.debug(TAG, "Client store not ready")
                return false
            }
            return findIndexTable() != null
        }

    override fun rawQuery(sql: String, args: Array<String>): Cursor? =
        ClientStoreManager.getInstance().query(sql, args)

    /**
     * The value of a result is its row key, a JSON list of `{column: value}` objects, handed on
     * parsed.
     */
    override suspend fun queryRow(sql: String, args: Array<String>): Any? = withContext(Dispatchers.IO) {
        // A null cursor, no row, or NULL in the first column all give null.
        rawQuery(sql, args)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                val value = cursor.getString(0)
                // A value that is not valid JSON is handed on as the raw string instead of failing
                // the search.
                runCatching { valueAdapter.fromJson(value) }.getOrElse { value }
            } else {
                null
            }
        }
    }

    /**
     * A table qualifies only when all four columns exist, so the count must be 4. ORDER BY name
     * makes the pick stable when several tables match.
     */
    private fun findIndexTable(): String? =
        ClientStoreManager.getInstance()
            .query("SELECT name FROM sqlite_master AS t WHERE type = ? AND name LIKE ? AND (SELECT count(*) FROM pragma_table_info(t.name) " +
                "WHERE name IN (?, ?, ?, ?)) = 4 ORDER BY name", arrayOf("table", "$INDEX_TABLE_PREFIX%", "cid", KEY_COLUMN, "title", "description"))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        private const val TAG = "LocalCDBSearchIndex"
        private const val KEY_COLUMN = "ins_key"
        private const val INDEX_TABLE_PREFIX = "virtual_"

        /**
         * One shared untyped adapter: JSON objects become maps, arrays become lists, and numbers
         * become Double.
         */
        private val valueAdapter: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java)
    }
}
