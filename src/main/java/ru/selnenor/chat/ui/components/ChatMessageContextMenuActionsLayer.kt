package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Action menu layer for one message, drawn inside an animated visibility block. It holds no state
 * of its own; every flag and callback goes straight to ChatMessageContextMenuActionsContent. A
 * null callback removes its row.
 */
@Composable
internal fun ChatMessageContextMenuActionsLayer(
    colors: ChatUiColors,
    isFailed: Boolean,
    onRetry: (() -> Unit)?,
    message: Message,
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
    // Fixed at 240 dp wide. Clip and shape share the 12 dp radius so the surface colour and the
    // content have the same corners.
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .width(240.dp),
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceVariant,
    ) {
        // Arguments are passed by name one-to-one, so a new action needs both a parameter here
        // and a matching argument.
        ChatMessageContextMenuActionsContent(
            isFailed = isFailed,
            onRetry = onRetry,
            message = message,
            colors = colors,
            onDismiss = onDismiss,
            onCopy = onCopy,
            onDelete = onDelete,
            onReply = onReply,
            onForward = onForward,
            currentUserId = currentUserId,
            onEdit = onEdit,
            onTranslate = onTranslate,
            onHideTranslation = onHideTranslation,
            isTranslated = isTranslated,
            isPinned = isPinned,
            onPin = onPin,
            onUnpin = onUnpin,
            onSelect = onSelect,
            onDeleteAlbum = onDeleteAlbum,
        )
    }
}
