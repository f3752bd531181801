package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.ui.R

/** Уведомления для UI при поиске пользователей. */
sealed interface UserDiscoveryNotice {
    /** Строка, которую показывает экран поиска. */
    val noticeResId: Int

    /** Открыть чат не удалось; serverMessage — сообщение сервера, если есть. */
    data class OpenChatFailed(val serverMessage: String?) : UserDiscoveryNotice {
        override val noticeResId: Int get() = R.string.chat_discovery_open_chat_failed
    }
}
