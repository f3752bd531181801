package ru.selnenor.chat.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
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
 * Action menu layer for one message, drawn inside an animated visibility scope. It holds no state
 * of its own; every flag and callback goes straight to ChatMessageContextMenuActionsContent.
 */
internal class ChatMessageContextMenuActionsLayer(
    private val colors: ChatUiColors,
    private val isFailed: Boolean,
    private val onRetry: () -> Unit,
    private val message: Message,
    private val onDismiss: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReply: () -> Unit,
    private val onForward: () -> Unit,
    private val currentUserId: String,
    private val onEdit: () -> Unit,
    private val onTranslate: () -> Unit,
    private val onHideTranslation: () -> Unit,
    private val isTranslated: Boolean,
    private val isPinned: Boolean,
    private val onPin: () -> Unit,
    private val onUnpin: () -> Unit,
    private val onSelect: () -> Unit,
    private val onDeleteAlbum: () -> Unit,
) : @Composable (AnimatedVisibilityScope.() -> Unit) {

    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
            // Fixed at 240 dp wide. Clip and shape share the 12 dp radius so the surface colour
            // and the content have the same corners.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .width(240.dp),
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceVariant,
            ) {
            // Arguments are passed by name one-to-one, so a new action needs both a constructor
            // parameter here and a matching argument.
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
                onDeleteAlbum = onDeleteAlbum
            )
            }
    }
}
