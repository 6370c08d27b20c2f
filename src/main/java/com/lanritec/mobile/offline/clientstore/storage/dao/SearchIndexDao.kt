package com.lanritec.mobile.offline.clientstore.storage.dao

import android.text.format.DateFormat
import com.lanritec.mobile.offline.clientstore.extensions.asSequence
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.ColumnMapping
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.Module
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.ReplicationTable
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.SearchCategory
import com.lanritec.mobile.offline.clientstore.storage.StorageException
import com.lanritec.mobile.offline.clientstore.storage.database.Database
import com.lanritec.mobileclient.sdk.log.Logger
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import splitties.init.appCtx

/**
 * Data Access Object responsible for searchEntry staging tables and search indexes management.
 * In staging table search indexes definitions are prepared by httpmapsreplicator
 * and inserted into the database. There are batches with type of configuration and status information.
 * softflag in staging table determines type of batch operation (0 - ignore, 1 - delete, 2 - insert or update).
 * Based on the definitions operations can be triggered to regenerate or update already existing search indexes.
 */
class SearchIndexDao(
    private val database: Database,
    private val formatTimezone: TimeZone = TimeZone.getDefault()
) : DatabaseAccessor(database) {

    /**
     * This is the upper bound of bind parameters per statement, used to size the delete and insert
     * chunks.
     */
    private val maxBindVariables: Int = 999

    private val utcTimezone: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * The formats follow the device locale settings via appCtx. Their time zones are fixed once,
     * at construction.
     */
    private val utcDateFormat = DateFormat.getDateFormat(appCtx).apply { timeZone = utcTimezone }
    private val localDateFormat = DateFormat.getDateFormat(appCtx).apply { timeZone = formatTimezone }
    private val utcTimeFormat = DateFormat.getTimeFormat(appCtx).apply { timeZone = utcTimezone }
    private val localTimeFormat = DateFormat.getTimeFormat(appCtx).apply { timeZone = formatTimezone }

    /**
     * Inserts stage configuration into the database
     * @param searchConfiguration - configuration to be inserted into the database
     */
    fun insertConfiguration(searchConfiguration: ReplicationTable) {
        val config = searchConfiguration.sourceJson.toString()
        // New configurations are staged with softflag 2, to be created or updated.
        execute(
            "INSERT INTO search_configuration_stage (data, softflag) VALUES (?, $PEGA_SOFTFLAG_INSERT)",
            arrayOf(config),
            102
        )
    }

    /**
     * Removes stage configuration from the database
     */
    fun deleteConfiguration(softFlag: Int) {
        execute(
            "DELETE FROM search_configuration_stage WHERE softflag = $softFlag",
            null,
            104
        )
    }

    /**
     * Fetches configurations from the database for searchEntry
     * @param softFlag softflag for determining configuration type
     * @return list of configurations staged list
     */
    fun getConfigurations(softFlag: Int): List<ReplicationTable> {
        return transaction {
            rawQuery("SELECT data FROM search_configuration_stage WHERE softflag = $softFlag", null).use {
                it.asSequence().map { ReplicationTable(JSONObject(it.getString(0))) }.toList()
            }
        }
    }

    /**
     * Resets softflag on search configurations list
     */
    fun resetSoftFlags() {
        // After processing, inserted configurations are marked 0. dropAllIndexes later uses these
        // to find existing tables.
        execute(
            "UPDATE search_configuration_stage SET softflag = $PEGA_SOFTFLAG_DO_NOTHING WHERE softflag = $PEGA_SOFTFLAG_INSERT",
            null,
            103
        )
    }

    /**
     * Creates search index from the given search configuration
     * @param searchConfiguration configuration data on searchEntry
     */
    fun createIndex(searchConfiguration: ReplicationTable) {
        val beginTime = System.currentTimeMillis()
        // The index table name is the configuration name with the virtual_ prefix. dropAllIndexes
        // and updateIndex rebuild it the same way.
        val tableName = "$searchVirtualTablePrefix${searchConfiguration.name}"
        val module = searchConfiguration.module
        createVirtualTable(tableName, module)
        Logger.debug(SEARCH_INDEX_DAO_TAG, "Creating search index for table $tableName finished in: ${System.currentTimeMillis() - beginTime} ms")
    }

    /**
     * Drops the virtual tables of all configurations with softflag 0.
     */
    fun dropAllIndexes() {
        getConfigurations(PEGA_SOFTFLAG_DO_NOTHING).forEach {
            val tableName = "$searchVirtualTablePrefix${it.name}"
            try {
                // A failed drop is ignored, so the remaining indexes are still dropped.
                execute("DROP TABLE ${quoteIdentifier(tableName)}", arrayOf(), 109)
            } catch (ex: StorageException) {
                // A table that cannot be dropped is skipped
            }
        }
    }

    /**
     * Updates search index from the given search configuration
     * based on changes in original data in settings tables
     * @param searchConfiguration configuration data on searchEntry
     */
    fun updateIndex(searchConfiguration: ReplicationTable) {
        val beginTime = System.currentTimeMillis()
        val tableName = "$searchVirtualTablePrefix${searchConfiguration.name}"
        // The virtual column names come in module order, and createVirtualTable uses that same
        // order.
        val columns = searchConfiguration.module.arguments.columns.map { it.name }
        val tables = searchConfiguration.sourceTables

        reindexTable(tableName, tables, columns)
        Logger.debug(SEARCH_INDEX_DAO_TAG, "Updating search index for table $tableName finished in: ${System.currentTimeMillis() - beginTime} ms")
    }

    /**
     * Executes reindexing of the given table filtering by source table
     * @param tableName Virtual table name
     * @param sourceTables Source table names to be reindexed to virtual table
     * @param columns List of virtual column names to be filled with source values
     *
     */
    private fun reindexTable(tableName: String, sourceTables: List<SearchCategory>, columns: List<String>){
        val sourceSettingsTables = ReplicatedTableDao(database).changedTables
        sourceTables.forEach {
            // Every source category must be among the changed tables. Otherwise reindexing stops
            // with an exception, and earlier categories stay processed.
            val table = sourceSettingsTables[it.name] ?: throw IllegalStateException("Key is missing for table: ${it.name}")
            // The key columns are those flagged isKey, deduplicated. An empty columnDefs array
            // yields no keys.
            val keys = table.store.columns.let { columnDefs ->
                if (columnDefs.length() == 0) emptySequence<JSONObject>() else (0 until columnDefs.length()).asSequence().map { index -> columnDefs.get(index) as JSONObject }
            }.filter { it.getBoolean(SQLITE_KEY_INDICATOR) }.map { it.getString(SQLITE_COLUMN_NAME) }.distinct().toList()
            // This maps each source column name to its declared type, for date and time
            // formatting. A repeated name keeps its last type.
            val columnToTypeMapping = table.store.columns.let { columnDefs ->
                if (columnDefs.length() == 0) emptySequence<JSONObject>() else (0 until columnDefs.length()).asSequence().map { index -> columnDefs.get(index) as JSONObject }
            }.map { it.getString(SQLITE_COLUMN_NAME) to it.getString(FIELD_NODE_COLUMN_TYPE) }.toMap()
            // Deletion runs before insertion, so a row flagged for update is not left twice in the
            // index.
            deleteInternalRows(tableName, table.tableName, keys)
            insertRows(tableName, table.tableName, keys, columnToTypeMapping, it, columns)
        }
    }

    /**
     * The value is expected to be epoch milliseconds as text. A non-numeric date or time value
     * throws NumberFormatException. Date and time alone are shown in UTC, while datetime uses
     * formatTimezone.
     */
    private fun formatValue(value: String, type: String?) : String {
        return when(type) {
            FIELD_COLUMN_TYPE_DATE -> utcDateFormat.format(Date(value.toLong()))
            FIELD_COLUMN_TYPE_TIME -> utcTimeFormat.format(Date(value.toLong()))
            FIELD_COLUMN_TYPE_DATETIME -> localDateFormat.format(Date(value.toLong())) + " " + localTimeFormat.format(Date(value.toLong()))
            else -> value
        }
    }

    /**
     * Executes deleting INTERNAL rows in the database
     * @param virtualTable target virtual table
     * @param sourceTable Source table name to get INTERNAL rows
     * @param keys Primary keys in the source table
     */
    private fun deleteInternalRows(virtualTable: String, sourceTable: String, keys: List<String>) {
        val beginTime = System.currentTimeMillis()
        // Rows are matched on ins_key, so this expression must equal the one used when the rows
        // were inserted.
        val keysJson = buildJsonKeyList(keys)
        // Rows flagged 1 or 2 in the source table are removed from the index. Rows flagged 2 are
        // then reinserted by insertRows.
        rawQuery("SELECT $keysJson FROM $sourceTable WHERE \"$SQLITE_INTERNAL_FLAG\" IN (1, 2)", null).use { cursor ->
            val rowsDeleted = cursor.asSequence().map { row -> row.getString(0) }.chunked(maxBindVariables).map { keysChunk ->
                execute(
                    """
                        DELETE FROM ${quoteIdentifier(virtualTable)}
                        WHERE ins_key IN ${List(keysChunk.size) { "?" }.joinToString(",", "(", ")")}
                    """.trimIndent(),
                    keysChunk.toTypedArray(),
                    102
                )
                Logger.debug(SEARCH_INDEX_DAO_TAG, "Deleted ${keysChunk.size} rows from virtual table $sourceTable")
                keysChunk.size
            }.fold(0) { total, count -> total + count }
            // The count is the number of keys sent for deletion, not the number of rows SQLite
            // actually removed.
            if (rowsDeleted > 0) {
                Logger.debug(SEARCH_INDEX_DAO_TAG, "Deleting $rowsDeleted rows for virtual table $sourceTable finished in: ${System.currentTimeMillis() - beginTime} ms")
            }
        }
    }

    /**
     * Executes inserting NON-INTERNAL rows in the database
     * @param virtualTable target virtual table
     * @param sourceTable Source table name to get NON-INTERNAL rows
     * @param keys Primary keys in the source table
     * @param columnToTypeMapping type of columns in settings tables
     * @param searchCategory configuration data for searched results
     * @param virtualTableColumns configuration of columns in list
     */
    private fun insertRows(virtualTable: String, sourceTable: String, keys: List<String>, columnToTypeMapping: Map<String, String>, searchCategory: SearchCategory, virtualTableColumns: List<String>) {
        val beginTime = System.currentTimeMillis()
        val virtualTableColumnMappings = buildColumnMappings(virtualTableColumns, keys, searchCategory)
        // The selectors are SQL expressions: quoted identifiers, quoted literals or the JSON key
        // expression. They are deduplicated so each is selected once, even when several virtual
        // columns share it. An empty list means there is nothing to select, so no rows are
        // inserted.
        val keysJoin = virtualTableColumnMappings.map { it.columns }.flatten().distinct()
        if (keysJoin.isEmpty()) {
            return
        }
        // Each row binds one parameter per virtual column, so a chunk holds maxBindVariables /
        // columns rows. For example, 999 / 6 = 166 rows, which is 996 parameters. The value
        // is forced up to at least 1 when there are more mappings than the limit.
        val bindSize = maxBindVariables / virtualTableColumnMappings.size
        // The selected expressions come back in keysJoin order, and rows are zipped against
        // keysJoin by position. Changing the SELECT list without keysJoin would mispair values.
        rawQuery("SELECT ${keysJoin.joinToString(", ")} FROM $sourceTable WHERE \"$SQLITE_INTERNAL_FLAG\" = 2", null).use { cursor ->
            val rowsInserted = cursor.asSequence().map { row -> (0 until row.columnCount).map { index -> if (row.isNull(index)) { null } else { row.getString(index) } }.toList() }.chunked(if (bindSize < 1) 1 else bindSize).map { valuesChunk ->
                val bindParameters = valuesChunk.map { row ->
                    val rowValues = keysJoin.zip(row).toMap()
                    // The INSERT has no column list, so values must follow virtualTableColumns
                    // order. That is the module column order the virtual table was created with.
                    virtualTableColumnMappings.map { mapping ->
                        val params: List<String?> = if (mapping.formatValues && mapping.sourceColumns != null) {
                            // The type is looked up by the source column name, not the quoted
                            // selector. A null source value stays null here and is replaced by the
                            // placeholder below.
                            mapping.columns.zip(mapping.sourceColumns).map { (column, sourceColumn) -> rowValues[column]?.let { value -> formatValue(value, columnToTypeMapping[sourceColumn]) } }
                        } else {
                            mapping.columns.map { rowValues[it] }
                        }
                        // Values of one virtual column are joined with the configured separator,
                        // or a space by default. For example, sources first and last with
                        // separator ", " give "Ann, Lee". If last is null, the result is "Ann, "
                        // followed by the placeholder.
                        params.joinToString(mapping.separator ?: " ") { it ?: mapping.placeholder }
                    }
                }
                // One "(?,?,...)" group per row, values are bound as parameters
                val insParams = bindParameters.joinToString(", ") { row -> row.joinToString(",", "(", ")") { "?" } }
                execute(
                    """
                        INSERT INTO ${quoteIdentifier(virtualTable)}
                        VALUES $insParams;
                    """.trimIndent(),
                    bindParameters.flatten().toTypedArray(),
                    102
                )
                Logger.debug(SEARCH_INDEX_DAO_TAG, "Inserted ${bindParameters.size} rows from virtual table $sourceTable")
                bindParameters.size
            }
            val sum = rowsInserted.fold(0) { total, count -> total + count }
            if (sum > 0) {
                Logger.debug(SEARCH_INDEX_DAO_TAG, "Inserting $sum rows for virtual table $sourceTable finished in: ${System.currentTimeMillis() - beginTime} ms")
            }
        }
    }

    /**
     * Builds the mapping of a single virtual column to its value selectors
     * @param name virtual column name
     * @param columnToValueSelectorsMappings Column to Selectors mapping where key is virtual column name and value is column name to value selector
     * @param columns primary key columns of the source table
     * @param searchCategory configuration data for searched results
     * @return column mapping
     */
    private fun buildColumnMapping(name: String, columnToValueSelectorsMappings: Map<String, ColumnMapping>, columns: List<String>, searchCategory: SearchCategory): ColumnToValueSelectorsMapping {
        when(name) {
            VIRTUAL_COLUMN_DESCRIPTION -> return mapColumnSelector(name, columnToValueSelectorsMappings, searchCategory.descriptionSource)
            // Source and cid are the same quoted literal for every row of this category.
            VIRTUAL_COLUMN_SOURCE -> return ColumnToValueSelectorsMapping(listOf(quoteLiteral(searchCategory.name)))
            VIRTUAL_COLUMN_CID -> return ColumnToValueSelectorsMapping(listOf(quoteLiteral(searchCategory.categoryClass)))
            VIRTUAL_COLUMN_TITLE -> return mapColumnSelector(name, columnToValueSelectorsMappings, searchCategory.titleSource)
            VIRTUAL_COLUMN_CONTENT -> {
                val filtered: List<String> = searchCategory.indexedColumns.filter { it.isNotEmpty() }
                // Content values are bound unformatted and joined with a space. Empty column names
                // are not selected.
                return ColumnToValueSelectorsMapping(filtered.map { quoteIdentifier(it) }, searchCategory.indexedColumns, formatValues = false)
            }
            // The key JSON is built with the same helper as in deleteInternalRows, so later
            // deletes can find these rows.
            VIRTUAL_COLUMN_INS_KEY -> return ColumnToValueSelectorsMapping(listOf(buildJsonKeyList(columns)))
            else -> {
                return mapColumnSelector(name, columnToValueSelectorsMappings)
            }
        }
    }

    /**
     * Builds the mapping of a virtual column from its configured value selectors
     * @param name virtual column name
     * @param columnToValueSelectorsMappings Column to Selectors mapping where key is virtual column name and value is column name to value selector
     * @param placeholder source column used when no mapping is configured
     * @return column mapping
     */
    private fun mapColumnSelector(name: String, columnToValueSelectorsMappings: Map<String, ColumnMapping>, placeholder: String = ""): ColumnToValueSelectorsMapping {
        val mapping = columnToValueSelectorsMappings[name]
        if (mapping != null) {
            // Empty source names are dropped from the selectors, and missing values show
            // VALUE_PLACEHOLDER.
            return mapping.sources.filter { it.isNotEmpty() }.let { sources -> ColumnToValueSelectorsMapping(sources.map { quoteIdentifier(it) }, sources, mapping.separator, VALUE_PLACEHOLDER) }
        } else {
            if (placeholder.isBlank()) {
                // With no mapping and no fallback column, a constant placeholder literal is
                // selected for every row.
                return ColumnToValueSelectorsMapping(listOf("'$VALUE_PLACEHOLDER'"))
            } else {
                return ColumnToValueSelectorsMapping(listOf(quoteIdentifier(placeholder)))
            }
        }
    }

    private fun buildColumnMappings(columns: List<String>, primaryKeys: List<String>, searchCategory: SearchCategory): List<ColumnToValueSelectorsMapping> {
        val mappings = hashMapOf<String, ColumnMapping>()
        // If two mappings name the same column, the later one wins.
        searchCategory.mappings?.forEach {
            mappings[it.column] = it
        }
        return columns.map { buildColumnMapping(it, mappings, primaryKeys, searchCategory) }
    }

    /**
     * This builds an SQL expression that concatenates key values into a JSON array string. For
     * example, keys [id, ver] evaluate to [{"id":"7"},{"ver":"2"}] for a row with id 7 and ver 2.
     * It is used both for ins_key on insert and for matching on delete, so both sides produce
     * identical text.
     */
    private fun buildJsonKeyList(keys: List<String>): String {
        return keys.joinToString(",", "'[", "]'") {
            """{"${escapeLiteralContent(it)}":"' || ${quoteIdentifier(it)} || '"}"""
        }
    }

    private fun quoteIdentifier(name: String): String {
        // Embedded double quotes are doubled, so the name stays one SQL identifier.
        return "\"" + name.replace("\"", "\"\"") + "\""
    }

    private fun quoteLiteral(value: String): String {
        return "'" + escapeLiteralContent(value) + "'"
    }

    private fun escapeLiteralContent(value: String): String {
        // Single quotes are doubled for use inside an SQL string literal.
        return value.replace("'", "''")
    }

    private data class ColumnToValueSelectorsMapping(
        val columns: List<String>,
        val sourceColumns: List<String>? = null,
        val separator: String? = null,
        val placeholder: String = "",
        val formatValues: Boolean = true
    )

    private fun createVirtualTable(name: String, module: Module) {
        execute(
            """
            CREATE VIRTUAL TABLE ${quoteIdentifier(name)} USING ${module.name}(
                ${module.arguments.columns.joinToString(", ") { if (it.unindexed) { "${it.name} UNINDEXED" } else { it.name } }}
                ${module.arguments.options.joinToString(", ", ", ") { "${it.name} = ${quoteLiteral(it.value)}" }}
            );
            """.trimIndent(),
            null,
            105
        )
    }

    companion object {
        private const val SEARCH_INDEX_DAO_TAG = "SearchIndexDAO"
        private const val searchVirtualTablePrefix = "virtual_"
        private const val PEGA_SOFTFLAG_DO_NOTHING = 0
        private const val PEGA_SOFTFLAG_INSERT = 2
        private const val SQLITE_COLUMN_NAME = "name"
        private const val FIELD_NODE_COLUMN_TYPE = "type"
        private const val SQLITE_KEY_INDICATOR = "isKey"
        private const val SQLITE_INTERNAL_FLAG = "softflag.INTERNAL@"
        private const val FIELD_COLUMN_TYPE_DATE = "date"
        private const val FIELD_COLUMN_TYPE_TIME = "time"
        private const val FIELD_COLUMN_TYPE_DATETIME = "datetime"
        private const val VIRTUAL_COLUMN_DESCRIPTION = "description"
        private const val VIRTUAL_COLUMN_SOURCE = "source"
        private const val VIRTUAL_COLUMN_CID = "cid"
        private const val VIRTUAL_COLUMN_TITLE = "title"
        private const val VIRTUAL_COLUMN_CONTENT = "content"
        private const val VIRTUAL_COLUMN_INS_KEY = "ins_key"
        private const val VALUE_PLACEHOLDER = "\u2014"
    }
}
