package ru.selnenor.chat.core.repository

import com.google.gson.JsonElement

/**
 * One frame received on a per-chat socket ([ChatRepository.openChatWebSocket]): the envelope
 * `{"type": ..., "payload": ...}` split into [type] and [payload], with the [raw] text kept for
 * handlers that parse it themselves.
 */
data class ChatSocketFrame(
    val roomId: String,
    val type: String,
    val payload: JsonElement?,
    val raw: String,
)
