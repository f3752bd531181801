package ru.selnenor.call.core.logging

/**
 * The call core's log sink: one line per event, written as `event=name key=value`. [iNow] marks a
 * line to be delivered at once rather than with the next batch; [d] is for debug detail.
 */
interface CallCoreLogger {
    fun i(tag: String, message: String)

    fun iNow(tag: String, message: String)

    fun w(tag: String, message: String)

    fun e(tag: String, message: String)

    fun d(tag: String, message: String)
}
