package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.ui.model.ChatBodyState
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * A chat-list row for an attachment the user is sending: its bubble with the upload progress the
 * body state holds for its local id.
 */
@Composable
internal fun PendingAttachmentItem(
    attachment: PendingChatAttachment,
    state: ChatBodyState,
    colors: ChatUiColors,
) {
    ChatPendingAttachmentBubble(
        mediaType = attachment.mediaType,
        uri = attachment.previewPath,
        fileName = attachment.fileName,
        fileSize = attachment.fileSize,
        caption = attachment.caption,
        colors = colors,
        uploadProgress = state.mediaUploadProgress[attachment.localId],
    )
}
