/*
 * Keeps log entries in a local SQLite table and reads them back as formatted lines. save inserts
 * one row per call on a background coroutine scope, and SQLite stamps each row with a UTC time.
 * fetch opens a cursor over a level and time window and wraps it in a lazy sequence, which must be
 * closed or fully iterated to release the cursor. Both paths share one lazily opened writable
 * database.
 */
package com.lanritec.mobileclient.sdk.log

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import splitties.init.appCtx
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LogStore {
    /**
     * SupervisorJob keeps one failed insert from cancelling the scope, so later saves still run;
     * their errors go to LogExceptionHandler.
     */
    private val scope : CoroutineScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob() + LogExceptionHandler())
    private val timestampFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

    /**
     * Opened on the first save or fetch; the first time the file is created, the helper builds the
     * table and the trigger.
     */
    private val database: SQLiteDatabase by lazy { LogDatabaseHelper().writableDatabase }

    init {
        // Query bounds are compared as text with the datetime column, which SQLite fills in UTC
        // with the same layout, so text order matches time order only while this stays UTC.
        timestampFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Bounds are epoch milliseconds, with start inclusive and end exclusive; a start after end
     * fails require with IllegalArgumentException.
     */
    fun fetch(level: LogLevel, start: Long, end: Long, logFormat: String) : Logger.LogLineSequence {
        return runBlocking(scope.coroutineContext) {
            require(start <= end) { "Start date cannot be later in time than end date" }
            HistoryStream(level, Date(start), Date(end), logFormat)
        }
    }

    /**
     * Returns at once, and the caller may join the Job to wait for the row; id and datetime are
     * filled by SQLite.
     */
    fun save(level: LogLevel, tag: String?, msg: String?, e: Throwable?): Job {
        return scope.launch {
            with(ContentValues()) {
                put("level", level.ordinal)
                put("tag", tag)
                put("msg", msg)
                put("stacktrace", e?.let { Logger.stackTraceOf(it) })
                database.insertOrThrow(
                    "logs",
                    null,
                    this
                )
            }
        }
    }

    private class HistoryStream(
        level: LogLevel,
        startDate: Date,
        endDate: Date,
        private val logFormat: String
    ) : Logger.LogLineSequence {
        /**
         * The query runs when the stream is built inside fetch; a null cursor makes the stream
         * empty.
         */
        val cursor: Cursor? = queryRows(
            database,
            level,
            startDate,
            endDate
        )

        /**
         * Rewinds before each pass, but the cursor is closed after its last row, so a later pass
         * yields nothing.
         */
        override fun iterator() = cursor?.let { cursor ->
            cursor.moveToPosition(-1)
            iterator {
                while (!cursor.isClosed && cursor.moveToNext()) {
                    yield(formatEntry(cursor, logFormat))
                }
                close()
            }
        } ?: iterator { }

        /**
         * The level <= ? condition keeps rows whose ordinal is at most that of the given level.
         */
        private fun queryRows(
            database: SQLiteDatabase,
            level: LogLevel,
            startDate: Date,
            endDate: Date
        ) = database.rawQuery(
            """
                    SELECT * FROM logs
                    WHERE level <= ? AND datetime >= ? AND datetime < ?
                    ORDER BY datetime
                """,
            arrayOf(
                level.ordinal.toString(),
                timestampFormat.format(startDate),
                timestampFormat.format(endDate)
            )
        )

        override fun close() {
            cursor?.takeUnless { it.isClosed }?.close()
        }

        /**
         * Passes the time with a Z suffix, the level name, the tag and the message in that order;
         * a stack trace goes on its own line. For example, ERROR, tag Net and msg timeout with
         * Logger's default format give <time>Z ERROR/Net: "timeout".
         */
        private fun formatEntry(cursor: Cursor, format: String) = String.format(format,
            cursor.getString(cursor.getColumnIndex("datetime"))+"Z",
            LogLevel.values()[cursor.getInt(cursor.getColumnIndex("level"))].name,
            cursor.getString(cursor.getColumnIndex("tag")),
            cursor.getString(cursor.getColumnIndex("msg"))) +
                cursor.getString(cursor.getColumnIndex("stacktrace")).let {
                    if(it==null) "" else "\n$it"
                }
    }

    private class LogExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("LogStore", exception.message.orEmpty())
        }
    }

    private class LogDatabaseHelper: SQLiteOpenHelper(appCtx, "log_store.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase?) {
            db?.execSQL(createTableSql)
            db?.execSQL(createTriggerSql)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            //not needed
        }

        private companion object {
            private val createTableSql = """
                CREATE TABLE IF NOT EXISTS logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    datetime DATETIME DEFAULT (STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')),
                    level TINYINT,
                    tag TEXT,
                    msg TEXT,
                    stacktrace TEXT
                );
            """.trimIndent()

            /**
             * The insert that brings the count above 40000 deletes the 15000 oldest rows, so the
             * 40001st row leaves 25001.
             */
            private val createTriggerSql = """
                CREATE TRIGGER IF NOT EXISTS wipeLogsOnOverflow AFTER INSERT ON logs
                WHEN (SELECT COUNT(*) FROM logs) > 40000
                BEGIN
                    DELETE FROM logs WHERE id IN (SELECT id FROM logs ORDER BY datetime LIMIT 15000);
                END;
            """.trimIndent()
        }
    }

}
