package ru.selnenor.chat.core.model

// ── Generic WebSocket envelope ──

data class WSMessage(
    val type: String,
    val payload: Any?
)
