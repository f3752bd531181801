package ru.selnenor.chat.core.media

import android.net.Uri

/**
 * What is known about a picked attachment before it is copied: its [uri], the name shown to the
 * user, the MIME type, the chat media type derived from it ("image", "video" or "file") and its
 * size in bytes (0 when the provider does not report one).
 */
data class ChatMediaMetadata(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val mediaType: String,
    val fileSize: Long,
)
