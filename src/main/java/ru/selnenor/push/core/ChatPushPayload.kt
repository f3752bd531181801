/*
 * Chat fields taken from a push; each defaults to null or false, so any subset may be supplied.
 */
package ru.selnenor.push.core

data class ChatPushPayload(
    val senderId: String? = null,
    val messageId: String? = null,
    val roomId: String? = null,
    val roomName: String? = null,
    val silent: Boolean = false,
    val senderName: String? = null,
    val isGroup: Boolean = false
)
