/*
 * Turns a chat message into a media viewer entry, or null when no media kind resolves.
 */
package ru.selnenor.chat.ui.util

import ru.selnenor.chat.core.model.Message

fun Message.toMediaViewerItem(
    previewPath: String?,
    mediaPath: String?,
    downloadProgress: Int?,
): ChatMediaViewerItem? {
    val kind = resolveChatMediaKind(mediaType, mediaMimeType, mediaFileName) ?: return null
    // Only images fall back to the preview path when no full media path exists; other kinds keep
    // mediaPath null then.
    return ChatMediaViewerItem(
        messageId = id,
        kind = kind,
        mediaPath = mediaPath ?: previewPath.takeIf { kind == ChatMediaKind.Image },
        previewPath = previewPath,
        downloadProgress = downloadProgress,
        mimeType = mediaMimeType,
        fileName = mediaFileName,
        caption = content,
        fileSize = mediaFileSize,
        createdAt = createdAt,
        mediaUrl = mediaUrl,
    )
}
