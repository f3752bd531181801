package ru.selnenor.chat.core.logging

import android.util.Log

/**
 * The chat core's log sink: one line per event, written as `event=name key=value`. The app binds
 * one that forwards to its LogCollector; [AndroidLogger] writes to logcat alone.
 */
interface ChatCoreLogger {
    fun i(tag: String, message: String)

    fun w(tag: String, message: String)

    fun e(tag: String, message: String)

    companion object {
        /** The default where nothing else is handed in: logcat only. */
        val AndroidLogger: ChatCoreLogger = object : ChatCoreLogger {
            override fun i(tag: String, message: String) {
                Log.i(tag, message)
            }

            override fun w(tag: String, message: String) {
                Log.w(tag, message)
            }

            override fun e(tag: String, message: String) {
                Log.e(tag, message)
            }
        }
    }
}
