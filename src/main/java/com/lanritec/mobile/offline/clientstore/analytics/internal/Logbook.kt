/*
 * Collects the events of one named logbook for an application and user into a single LogEvent.
 * enable and disable control whether addEvent records anything; AnalyticsSender loads only
 * disabled logbooks from disk. The whole object is stored as a file through the generated adapter.
 * For upload, writeJson emits a different, smaller shape with only a name and the event data.
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import com.lanritec.mobileclient.sdk.log.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

@JsonClass(generateAdapter = true)
class Logbook(
    var name: String,
    val applicationName: String,
    val userID: String,
    val url: String
) {
    companion object {
        private val MOSHI = Moshi.Builder().build()
        val adapter: JsonAdapter<Logbook> = MOSHI.adapter(Logbook::class.java)

        /**
         * Word characters, an underscore and trailing digits; because \w includes the underscore,
         * both "login_42" and "app_start_7" match.
         */
        private val FILENAME_PATTERN = Pattern.compile("^[\\w]+_[\\d]+$")

        fun read(logbookFile: File): Logbook? {
            return if (logbookFile.exists()) {
                // The whole file is read as text before parsing, and a JSON literal null yields a
                // null Logbook.
                val body = logbookFile.inputStream().bufferedReader().use { it.readText() }
                adapter.fromJson(body)
            }
            else {
                Logger.warning("Logbook", "Cannot find logbook ${logbookFile.path} to parse")
                null
            }
        }

        fun delete(path: File?, filename: String) {
            val file = File(path, filename)
            if (file.exists()) {
                val result = file.delete()
                if (!result) {
                    Logger.warning("Logbook", "Cannot remove ${file.path}")
                }
            }
        }
    }

    var isEnabled = true
    var event = LogEvent(0, mutableMapOf())

    fun disable() {
        isEnabled = false
    }

    fun enable() {
        isEnabled = true
    }

    fun isEventEmpty(): Boolean {
        return event.eventData.isEmpty()
    }

    fun addEvent(eventType: Int, eventData: Map<String, Any>) {
        // Events added to a disabled logbook are dropped.
        if (isEnabled) {
            // These keys are set before update merges, so a caller's eventData with the same key
            // overrides them.
            event.eventData["pxApplicationName"] = applicationName
            event.eventData["pxOperatorID"] = userID
            event.update(eventType, eventData)
        }
    }

    fun writeTo(path: File?): Boolean {
        return writeToFile(path, name)
    }

    fun writeToFile(path: File?, filename: String): Boolean {
        val file = File(path, filename)
        if (file.exists()) {
            val result = file.delete()
            if (!result) {
                Logger.warning("Logbook", "Cannot remove ${file.path}")
            }
        }
        return try {
            val fileSink = file.sink()
            // use closes the buffered sink, which flushes the JSON to the file.
            fileSink.buffer().use {
                val jsonWriter = JsonWriter.of(it)
                adapter.toJson(jsonWriter, this)
            }
            true
        }
        catch (e: Error) {
            Logger.error("Logbook", "Error writing json to file ${e.message}")
            false
        }
        catch (e: IOException) {
            Logger.error("Logbook", "Error writing json to file ${e.message}")
            false
        }
    }

    fun writeJson(writer: JsonWriter) {
        writer.beginObject()
        writer.name("name")
        // A trailing _digits suffix is removed: "login_42" becomes "login", "app_start_7" becomes
        // "app_start", and "login" stays as it is.
        val eventName =
            if (FILENAME_PATTERN.matcher(name).matches()) name.substring(0, name.lastIndexOf('_'))
            else name
        writer.value(eventName)
        writer.name("data")
        MOSHI.adapter(Map::class.java).toJson(writer, event.eventData)
        writer.endObject()
    }
}
