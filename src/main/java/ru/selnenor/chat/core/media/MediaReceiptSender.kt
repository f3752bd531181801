/*
 * Single-method callback that marks a message received; Noop ignores every call.
 */
package ru.selnenor.chat.core.media

/**
 * Отметка сообщения как полученного.
 */
fun interface MediaReceiptSender {
    fun markReceived(messageId: String)

    object Noop : MediaReceiptSender {
        override fun markReceived(messageId: String) = Unit
    }
}
