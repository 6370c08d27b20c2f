/*
 * Maps log severities onto android.util.Log calls, each constant printing through its own
 * overrides and returning their result. Before printing, the public log calls check isLoggable,
 * which compares ordinals with Logger.getLevel(). Declaration order SILENT, WTF, ERROR, WARNING,
 * INFO, DEBUG, VERBOSE is therefore the verbosity order. Each message that passes is then handed
 * to LogStore.save. The companion converts Log priorities, WebView console levels and
 * case-insensitive names into constants, using SILENT as the fallback.
 */
package com.lanritec.mobileclient.sdk.log

import android.util.Log
import android.webkit.ConsoleMessage

@Suppress("EnumEntryName")
enum class LogLevel {
    SILENT {
        override val level: Int = 7

        // Prints nothing and returns 0, the same value logWithFallback returns when logging is
        // off.
        override fun printMessage(tag: String?, msg: String): Int = 0

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            0
    },
    WTF {
        // Shares Log.ERROR with ERROR, yet its smaller ordinal makes it pass isLoggable at more
        // Logger levels.
        override val level: Int = Log.ERROR

        override fun printMessage(tag: String?, msg: String): Int = Log.wtf(tag, msg)

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            Log.wtf(tag, msg, throwable)
    },
    ERROR {
        override val level: Int = Log.ERROR

        override fun printMessage(tag: String?, msg: String): Int = Log.e(tag, msg)

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            Log.e(tag, msg, throwable)
    },
    WARNING {
        override val level: Int = Log.WARN

        override fun printMessage(tag: String?, msg: String): Int = Log.w(tag, msg)

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            Log.w(tag, msg, throwable)
    },
    INFO {
        override val level: Int = Log.INFO

        override fun printMessage(tag: String?, msg: String): Int = Log.i(tag, msg)

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            Log.i(tag, msg, throwable)
    },
    DEBUG {
        override val level: Int = Log.DEBUG

        override fun printMessage(tag: String?, msg: String): Int = Log.d(tag, msg)

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            Log.d(tag, msg, throwable)
    },
    VERBOSE {
        override val level: Int = Log.VERBOSE

        override fun printMessage(tag: String?, msg: String): Int = Log.v(tag, msg)

        override fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int =
            Log.v(tag, msg, throwable)
    };

    abstract val level: Int

    /**
     * Example: with Logger level WARNING (ordinal 3), ERROR (2) and WARNING (3) pass but INFO (4)
     * does not. SILENT (0) passes at every level, so its messages still reach LogStore.save
     * although nothing is printed.
     */
    val isLoggable: Boolean
        get() = Logger.getLevel().ordinal >= this.ordinal

    fun log(tag: String?, msg: String) = logWithFallback(tag, msg) {
        printMessage(tag, msg)
    }

    fun log(tag: String?, msg: String, throwable: Throwable) =
        logWithFallback(tag, msg, throwable) {
            printMessageWithThrowable(tag, msg, throwable)
        }

    private fun logWithFallback(
        tag: String?,
        msg: String? = null,
        throwable: Throwable? = null,
        block: () -> Int
    ) =
        if (isLoggable) {
            // The print runs first and its return value is kept, then LogStore.save follows, so an
            // exception thrown while printing skips storage.
            val result = block().also {
                LogStore.save(this, tag, msg, throwable)
            }
            result
        } else {
            0
        }

    protected abstract fun printMessage(tag: String?, msg: String): Int

    protected abstract fun printMessageWithThrowable(tag: String?, msg: String, throwable: Throwable): Int

    companion object {
        /**
         * Log.ASSERT and any other unlisted priority map to SILENT, so WTF is never produced here.
         */
        fun fromPriority(priority: Int): LogLevel =
            when (priority) {
                Log.DEBUG -> DEBUG
                Log.VERBOSE -> VERBOSE
                Log.INFO -> INFO
                Log.WARN -> WARNING
                Log.ERROR -> ERROR
                else -> SILENT
            }

        /**
         * Covers all five console levels: TIP folds into DEBUG and LOG into INFO.
         */
        fun fromConsoleLevel(level: ConsoleMessage.MessageLevel): LogLevel = when(level) {
            ConsoleMessage.MessageLevel.DEBUG -> DEBUG
            ConsoleMessage.MessageLevel.ERROR -> ERROR
            ConsoleMessage.MessageLevel.TIP -> DEBUG
            ConsoleMessage.MessageLevel.LOG -> INFO
            ConsoleMessage.MessageLevel.WARNING -> WARNING
        }
        
        /**
         * Matching ignores case, so "debug" gives DEBUG. "WTF" has no branch and, like any unknown
         * name, gives SILENT.
         */
        fun fromName(name: String): LogLevel =
            when {
                name.equals(SILENT.name, true) -> SILENT
                name.equals(ERROR.name, true) -> ERROR
                name.equals(WARNING.name, true) -> WARNING
                name.equals(INFO.name, true) -> INFO
                name.equals(DEBUG.name, true) -> DEBUG
                name.equals(VERBOSE.name, true) -> VERBOSE
                else -> SILENT
            }
    }
}
