package ru.selnenor.chat.core.viewmodel

/** Входящее WebSocket-событие. `data` зависит от `event_type`. */
data class WsMessage(
    val event_type: String = "",
    val room_id: String = "",
    val user_id: String? = null,
    val data: Any? = null
)
