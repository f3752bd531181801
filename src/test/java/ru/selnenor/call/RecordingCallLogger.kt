package ru.selnenor.call

import ru.selnenor.call.core.logging.CallCoreLogger

/** Test logger: keeps every line as "LEVEL tag message" so tests can look for events. */
class RecordingCallLogger : CallCoreLogger {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun i(tag: String, message: String) {
        lines += "I $tag $message"
    }

    override fun iNow(tag: String, message: String) {
        lines += "I $tag $message"
    }

    override fun w(tag: String, message: String) {
        lines += "W $tag $message"
    }

    override fun e(tag: String, message: String) {
        lines += "E $tag $message"
    }

    override fun d(tag: String, message: String) {
        lines += "D $tag $message"
    }

    /** True when some line contains every one of [parts]. */
    fun has(vararg parts: String): Boolean = synchronized(lines) { lines.any { line -> parts.all { it in line } } }
}
