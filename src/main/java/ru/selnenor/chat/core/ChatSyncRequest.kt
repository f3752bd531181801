/*
 * Sync parameters, where roomId may be null and triggeredByPush defaults to false.
 */
package ru.selnenor.chat.core

data class ChatSyncRequest(
    val roomId: String? = null,
    val reason: String,
    val triggeredByPush: Boolean = false,
)
