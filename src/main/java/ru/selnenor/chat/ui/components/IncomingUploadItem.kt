/*
 * Maps each field of an IncomingUploadInfo onto the matching ChatIncomingUploadBubble parameter,
 * so the bubble can draw the sender, the file and the upload progress.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import ru.selnenor.chat.core.viewmodel.IncomingUploadInfo
import ru.selnenor.chat.ui.theme.ChatUiColors

/** A chat-list row for a file another member is still uploading. */
@Composable
internal fun IncomingUploadItem(
    upload: IncomingUploadInfo,
    colors: ChatUiColors,
) {
    // The byte count, percent and status are passed exactly as received; the bubble decides how
    // they are shown, and this row adds no logic of its own.
    ChatIncomingUploadBubble(
        senderName = upload.senderName,
        fileName = upload.fileName,
        mediaType = upload.mediaType,
        fileSize = upload.fileSize,
        sentBytes = upload.sentBytes,
        percent = upload.percent,
        status = upload.status,
        colors = colors,
    )
}
