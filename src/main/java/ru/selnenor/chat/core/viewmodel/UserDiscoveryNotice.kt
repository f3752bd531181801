package ru.selnenor.chat.core.viewmodel

/** Уведомления для UI при поиске пользователей. */
sealed interface UserDiscoveryNotice {
    /** Открыть чат не удалось; serverMessage — сообщение сервера, если есть. */
    data class OpenChatFailed(val serverMessage: String?) : UserDiscoveryNotice
}
