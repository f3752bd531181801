/*
 * Push payload fields, where only the room and sender names are nullable and default to null.
 */
package ru.selnenor.chat.core

data class ChatPushEnvelope(
    val roomId: String,
    val roomName: String? = null,
    val senderId: String,
    val senderName: String? = null,
    val messageId: String,
)
