package ru.selnenor.chat.core.model

/**
 * Прикреплённый до отправки файл / голос.
 */
data class PendingChatAttachment(
    val localId: String,
    val mediaType: String,
    val previewPath: String?,
    val fileName: String,
    val fileSize: Long,
    val caption: String,
    val voiceDurationMs: Int? = null,
    val voiceWaveform: ByteArray? = null
)
