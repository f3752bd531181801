package ru.selnenor.chat.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.ui.theme.ChatUiColors

private class AttachmentItemContent(
    private val items: List<Any>,
    private val colors: ChatUiColors,
    private val onRemove: (PendingChatAttachment) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Items must all be PendingChatAttachment, or this cast throws.
        val attachment = items[index] as PendingChatAttachment
        val chatColors = colors
        // Keyed on onRemove and attachment, so the same lambda is reused until either changes.
        val remove = remember(onRemove, attachment) {
            { onRemove(attachment) }
        }
        AttachmentThumbnail(attachment, chatColors, remove)
    }
}
