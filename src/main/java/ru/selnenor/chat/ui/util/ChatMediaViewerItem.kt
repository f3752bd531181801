/*
 * Holds one media entry for the viewer, tied to a message. Paths, progress, MIME type, name and
 * URL may be absent.
 */
package ru.selnenor.chat.ui.util

data class ChatMediaViewerItem(
    val messageId: String,
    val kind: ChatMediaKind,
    val mediaPath: String?,
    val previewPath: String?,
    val downloadProgress: Int?,
    val mimeType: String?,
    val fileName: String?,
    val caption: String,
    val fileSize: Long,
    val createdAt: String,
    val mediaUrl: String? = null,
)
