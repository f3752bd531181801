package ru.selnenor.di

import ru.selnenor.call.core.logging.CallCoreLogger
import ru.selnenor.platform.core.logging.LogCollector

/**
 * The call core's logger over the app's [LogCollector]: every level but debug also goes to the
 * server.
 */
internal fun callCoreLoggerAdapter(logCollector: LogCollector): CallCoreLogger = object : CallCoreLogger {
    override fun i(tag: String, message: String) = logCollector.i(tag, message, "Y")

    override fun iNow(tag: String, message: String) = logCollector.iNow(tag, message, "Y")

    override fun w(tag: String, message: String) = logCollector.w(tag, message, "Y")

    override fun e(tag: String, message: String) = logCollector.e(tag, message, "Y")

    override fun d(tag: String, message: String) = logCollector.d(tag, message)
}
