package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * The rows of the message context menu: builds a [MessageContextMenuContent] from the flags and
 * callbacks and draws it. A null callback hides its row.
 */
@Composable
internal fun ChatMessageContextMenuActionsContent(
    isFailed: Boolean,
    onRetry: (() -> Unit)?,
    message: Message,
    colors: ChatUiColors,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onReply: () -> Unit,
    onForward: (() -> Unit)?,
    currentUserId: String,
    onEdit: (() -> Unit)?,
    onTranslate: (() -> Unit)?,
    onHideTranslation: (() -> Unit)?,
    isTranslated: Boolean,
    isPinned: Boolean,
    onPin: (() -> Unit)?,
    onUnpin: (() -> Unit)?,
    onSelect: (() -> Unit)?,
    onDeleteAlbum: (() -> Unit)?,
) {
    MessageContextMenuContent(
        isFailed, onRetry, message, colors, onDismiss, onCopy, onDelete, onReply, onForward,
        currentUserId, onEdit, onTranslate, onHideTranslation, isTranslated, isPinned, onPin,
        onUnpin, onSelect, onDeleteAlbum,
    )()
}
