package ru.selnenor.chat.core.database.entity

/**
 * Локальная версия чата (для списка диалогов).
 */
data class ChatEntity(
    val id: String,
    val type: String,
    val title: String,
    val lastMessageId: String? = null,
    val lastMessageTs: Long = 0L,
    val lastMessagePreview: String? = null,
    val lastMessageSenderId: String? = null,
    val lastMessageSenderName: String? = null,
    val unreadCount: Int = 0,
    val muteUntil: Long = 0L,
    val notificationLevel: String? = null,
    val myAcceptState: String = "accepted",
    val myHiddenAt: Long? = null,
    val pinnedOrder: Int? = null,
    val archived: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    /**
     * JSON-массив участников чата.
     */
    val membersJson: String? = null,
    // Статус последнего сообщения + id последнего прочитанного сообщения.
    val lastMessageStatus: String? = null,
    val lastReadMessageId: String? = null,
    // JSON-массив разрешённых emoji-реакций чата.
    val allowedReactionsJson: String? = null,
    // Таймер автоудаления чата, секунды. null = не задан.
    val autoDeleteTtlSeconds: Int? = null,
    // Обои чата.
    val wallpaperPresetId: String? = null,
    val wallpaperColor: String? = null,
    val wallpaperImageUrl: String? = null,
) {
    /** The auto-delete timer in seconds as the chat screen reads it; null when none is set. */
    val autoDeleteSeconds: Int? get() = autoDeleteTtlSeconds
}
