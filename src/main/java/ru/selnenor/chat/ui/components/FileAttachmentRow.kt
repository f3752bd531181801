package ru.selnenor.chat.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.resolveChatMediaKind

/**
 * A non-visual item of an album (document or audio) as a file row. A tap goes to [onClick], which
 * opens the file or, in selection mode, toggles it; a long press opens the album menu.
 */
@Composable
internal fun FileAttachmentRow(
    attachment: Message,
    colors: ChatUiColors,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceVariant.copy(alpha = if (selectionMode) 0.35f else 0.55f),
    ) {
        MediaFileRow(
            mediaKind = resolveChatMediaKind(attachment.mediaType, attachment.mediaMimeType, attachment.mediaFileName),
            colors = colors,
            message = attachment,
        )
    }
}
