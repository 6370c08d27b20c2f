/*
 * Checks the CREATE TABLE statement built from a JSON column list, including identifier quoting,
 * type mapping, the added soft-flag key and rejection of an unsupported key type.
 */
package com.lanritec.mobileclient.clientstore

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema.CreateTableSql
import com.lanritec.mobileclient.AppTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The schema SQL the part stream's tables are created with. */
class StoreSqlTest : AppTest() {

    @Test
    fun createTableQuotesNamesAndKeysTheSoftFlag() {
        val columns = JSONArray("""[{"name":"Id","type":"text","isKey":true,"maxLength":20},{"name":"say \"hi\"","type":"Boolean","isKey":false},
            {"name":"Due","type":"date","isKey":false}]""")
        // Embedded quotes are doubled and the table gets the TMP_ prefix. text maps to
        // VARCHAR(maxLength), Boolean to BIGINT and date to DATETIME, and the soft-flag column
        // joins the primary key.
        assertEquals("CREATE TABLE IF NOT EXISTS \"TMP_D_x\"\"y\" (\"Id\" VARCHAR(20), \"say \"\"hi\"\"\" BIGINT, \"Due\" DATETIME, " +
            "\"softflag.INTERNAL@\" INTEGER DEFAULT 0,  PRIMARY KEY (\"Id\", \"softflag.INTERNAL@\"))", CreateTableSql("D_x\"y", columns).toSql())
        assertThrows(IllegalArgumentException::class.java) { CreateTableSql("T", JSONArray("""[{"name":"a","type":"blob","isKey":true}]""")).toSql() }
    }
}
