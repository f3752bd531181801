/*
 * Single-method contract through which callers pass a ChatSyncRequest to an implementer.
 */
package ru.selnenor.chat.core

interface ChatHostBridge {
    fun requestChatSync(request: ChatSyncRequest)
}
