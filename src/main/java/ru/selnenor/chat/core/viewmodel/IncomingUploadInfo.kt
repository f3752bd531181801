package ru.selnenor.chat.core.viewmodel

/**
 * Состояние входящей загрузки файла другого пользователя.
 */
data class IncomingUploadInfo(
    val clientId: String,
    val senderId: String,
    val senderName: String?,
    val fileName: String?,
    val mediaType: String?,
    val fileSize: Long,                 // суммарный размер файла
    val sentBytes: Long,                // сколько загружено
    val percent: Int,
    val status: String,
    val updatedAt: Long,
    /** true — для этого аплоада уже есть настоящее сообщение */
    val hasRealMessage: Boolean = false,
)
