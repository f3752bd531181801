/*
 * Compile-time string constants naming the start, success and failure of chat sync, plus message
 * dedupe hits.
 */
package ru.selnenor.chat.core

object ChatEventNames {
    const val CHAT_SYNC_STARTED: String = "chat_sync_started"
    const val CHAT_SYNC_SUCCEEDED: String = "chat_sync_succeeded"
    const val CHAT_SYNC_FAILED: String = "chat_sync_failed"
    const val CHAT_MESSAGE_DEDUPE_HIT: String = "chat_message_dedupe_hit"
}
