package com.moengage.core.internal.logger

import android.util.Log

/**
 * Writes to android.util.Log under [tag]; a message is built only when the tag logs at DEBUG.
 */
class Logger(private val tag: String) {

    fun log(message: () -> String) {
        // Up to API 25, isLoggable throws for a tag longer than 23 characters.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message())
        }
    }
}
