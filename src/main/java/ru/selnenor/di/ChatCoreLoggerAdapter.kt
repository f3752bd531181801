package ru.selnenor.di

import dagger.Lazy
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * Hands the chat runtime a logger whose target is resolved on first use, so the runtime can be
 * built before the app's logger (and the LogCollector behind it) exists.
 */
internal class ChatCoreLoggerAdapter(private val logger: Lazy<ChatCoreLogger>) : ChatCoreLogger {
    override fun i(tag: String, message: String) = logger.get().i(tag, message)

    override fun w(tag: String, message: String) = logger.get().w(tag, message)

    override fun e(tag: String, message: String) = logger.get().e(tag, message)
}
