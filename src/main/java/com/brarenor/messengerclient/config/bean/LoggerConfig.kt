/*
 * Holds the settings read by write, which SprConfig.log calls for every SDK call. enableLogs
 * starts false, so nothing is written until a caller turns it on.
 */
package com.brarenor.messengerclient.config.bean

import android.util.Log

/**
 * Where the SDK's log lines go: the custom transport when one is set, else android.util.Log.
 * Nothing is written when logs are disabled or the line is below the level.
 */
class LoggerConfig {
    var level: LogLevel = LogLevel.INFO
    var enableLogs: Boolean = false
    var customTransport: CustomTransport? = null

    fun interface CustomTransport {
        fun write(level: LogLevel, logs: ArrayList<String>)
    }

    /**
     * value orders the levels for filtering; priority is the android.util.Log constant used when
     * no custom transport is set.
     */
    enum class LogLevel(val value: Int, val priority: Int) {
        VERBOSE(0, Log.VERBOSE),
        DEBUG(1, Log.DEBUG),
        INFO(2, Log.INFO),
        WARN(3, Log.WARN),
        ERROR(4, Log.ERROR);

        companion object {
            /**
             * Maps a number back to a level, e.g. 3 gives WARN; any number outside 0 to 4 throws
             * IllegalArgumentException.
             */
            @JvmStatic
            fun fromValue(value: Int): LogLevel =
                entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown log level $value")
        }
    }

    fun write(level: LogLevel, line: String) {
        // Example: with level WARN, an INFO line (2 < 3) is dropped while an ERROR line (4)
        // passes.
        if (!enableLogs || level.value < this.level.value) return
        // A custom transport gets a one-element list per line; without one, the line goes to Log
        // under the tag Messenger.
        customTransport?.write(level, arrayListOf(line)) ?: Log.println(level.priority, "Messenger", line)
    }
}
