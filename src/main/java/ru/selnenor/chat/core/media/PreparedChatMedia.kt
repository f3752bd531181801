package ru.selnenor.chat.core.media

import java.io.File

/** Подготовленный файл для отправки и его превью */
data class PreparedChatMedia(
    val file: File,
    val displayName: String,
    val mimeType: String,
    val mediaType: String,
    val previewFile: File?,
    /** BlurHash для плейсхолдера, если есть. */
    val blurHash: String? = null,
    /** Размеры медиа. */
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
)
