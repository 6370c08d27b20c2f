package com.lanritec.mobileclient.clientstore

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.schema.CreateTableSql
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.BooleanConverter
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.ConverterException
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.DatetimeConverter
import com.lanritec.mobileclient.AppTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The schema SQL and the wire-value converters the part stream's rows go through. */
class StoreSqlTest : AppTest() {

    @Test
    fun createTableQuotesNamesAndKeysTheSoftFlag() {
        val columns = JSONArray("""[{"name":"Id","type":"text","isKey":true,"maxLength":20},{"name":"say \"hi\"","type":"Boolean","isKey":false},
            {"name":"Due","type":"date","isKey":false}]""")
        assertEquals("CREATE TABLE IF NOT EXISTS \"TMP_D_x\"\"y\" (\"Id\" VARCHAR(20), \"say \"\"hi\"\"\" BIGINT, \"Due\" DATETIME, " +
            "\"softflag.INTERNAL@\" INTEGER DEFAULT 0,  PRIMARY KEY (\"Id\", \"softflag.INTERNAL@\"))", CreateTableSql("D_x\"y", columns).toSql())
        assertThrows(IllegalArgumentException::class.java) { CreateTableSql("T", JSONArray("""[{"name":"a","type":"blob","isKey":true}]""")).toSql() }
    }

    @Test
    fun convertersOnNullsDatesAndBooleans() {
        val boolean = BooleanConverter()
        assertEquals(1L, boolean.parse("1"))
        assertEquals("false", boolean.format(0L))
        assertNull(boolean.format(null))
        assertThrows(ConverterException::class.java) { boolean.parse(null) }
        assertThrows(ConverterException::class.java) { boolean.parse("2") }
        assertThrows(ConverterException::class.java) { boolean.parse("true") }
        val datetime = DatetimeConverter(DatetimeConverter.Type.DATETIME)
        assertEquals(1767225600000L, datetime.parse("1767225600000"))
        assertNull(datetime.parse(null))
        assertEquals("2026-01-01 00:00:00", datetime.format(1767225600000L))
        assertEquals("23:59:59", DatetimeConverter(DatetimeConverter.Type.TIME).format(86399000L))
        assertThrows(ConverterException::class.java) { datetime.parse("2026-01-01") }
    }
}
