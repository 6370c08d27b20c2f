/*
 * Front end for app logging: each level-named method hands its message to a LogLevel entry, whose
 * log call gives the Int result. The level is read once from a string resource when the object
 * loads. historyOf reads stored entries back through LogStore as a closable sequence of lines.
 */
package com.lanritec.mobileclient.sdk.log

import android.util.Log
import android.webkit.ConsoleMessage
import com.lanritec.mobileclient.sdk.R
import splitties.init.appCtx
import java.io.Closeable

object Logger {
    interface LogLineSequence: Sequence<String>, Closeable
    /**
     * Resolved once, when Logger is initialized, through LogLevel.fromName.
     */
    private val level : LogLevel = LogLevel.fromName(appCtx.resources.getString(R.string.pmc_log_level))

    @JvmStatic
    fun d(tag: String?, msg: String): Int = LogLevel.DEBUG.log(tag, msg)
    @JvmStatic
    fun d(tag: String?, msg: String, tr: Throwable): Int = LogLevel.DEBUG.log(tag, msg, tr)

    @JvmStatic
    fun e(tag: String?, msg: String): Int = LogLevel.ERROR.log(tag, msg)
    @JvmStatic
    fun e(tag: String?, msg: String, tr: Throwable): Int = LogLevel.ERROR.log(tag, msg, tr)

    @JvmStatic
    fun i(tag: String?, msg: String): Int = LogLevel.INFO.log(tag, msg)
    @JvmStatic
    fun i(tag: String?, msg: String, tr: Throwable): Int = LogLevel.INFO.log(tag, msg, tr)

    @JvmStatic
    fun w(tag: String?, msg: String): Int = LogLevel.WARNING.log(tag, msg)
    @JvmStatic
    fun w(tag: String?, msg: String, tr: Throwable): Int = LogLevel.WARNING.log(tag, msg, tr)

    @JvmStatic
    fun wtf(tag: String?, msg: String): Int = LogLevel.WTF.log(tag, msg)

    /**
     * debug returns the Int like d does, while info, warning and error drop the result.
     */
    @JvmStatic
    fun debug(tag: String?, msg: String): Int = d(tag, msg)
    @JvmStatic
    fun debug(tag: String?, msg: String, tr: Throwable): Int = d(tag, msg, tr)

    @JvmStatic
    fun info(tag: String?, msg: String) { i(tag, msg) }
    @JvmStatic
    fun info(tag: String?, msg: String, tr: Throwable) { i(tag, msg, tr) }

    @JvmStatic
    fun warning(tag: String?, msg: String) { w(tag, msg) }
    @JvmStatic
    fun warning(tag: String?, msg: String, tr: Throwable) { w(tag, msg, tr) }

    @JvmStatic
    fun error(tag: String?, msg: String) { e(tag, msg) }
    @JvmStatic
    fun error(tag: String?, msg: String, tr: Throwable) { e(tag, msg, tr) }

    @JvmStatic
    fun stackTraceOf(tr: Throwable) = Log.getStackTraceString(tr)
    /**
     * The tag is ignored; only the Android priority decides, through LogLevel.fromPriority.
     */
    @JvmStatic
    fun isLoggable(tag: String?, level: Int): Boolean = LogLevel.fromPriority(level).isLoggable
    fun getLevel(): LogLevel = level

    /**
     * Defaults cover every level from VERBOSE, all time from epoch 0 to now, and lines shaped like
     * time level/tag: "message". Close the result if it is not fully iterated.
     */
    @JvmStatic
    fun historyOf(
        level: Int = Log.VERBOSE,
        startTimeMs: Long = 0,
        endTimeMs: Long = System.currentTimeMillis(),
        logFormat: String = "%s %s/%s: \"%s\""
    ): LogLineSequence {
        return LogStore.fetch(LogLevel.fromPriority(level), startTimeMs, endTimeMs, logFormat)
    }

    /**
     * Maps the WebView console message level onto a LogLevel and logs only the message text.
     */
    fun logConsole(tag: String, message: ConsoleMessage): Int {
        return LogLevel
            .fromConsoleLevel(message.messageLevel())
            .log(tag, message.message())
    }
}
