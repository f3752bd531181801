/*
 * Draws the optimistic, still-sending bubble for an outgoing attachment, right-aligned like the
 * user's own messages but dimmed. It works out whether the attachment counts as processing, then
 * hands that flag and every input unchanged to PendingAttachmentContent inside a fixed-shape
 * Surface.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Оптимистичный пузырь вложения — пока upload ещё идёт, показывает progress.
 */
@Composable
fun ChatPendingAttachmentBubble(
    mediaType: String,
    uri: String?,
    fileName: String,
    fileSize: Long,
    caption: String,
    colors: ChatUiColors,
    uploadProgress: Int? = null,
    onClick: (String) -> Unit = {},
) {
    // True only for an image that already has a uri; a "file" type, or an image with a null uri,
    // gives false.
    val isProcessing = mediaType == "image" && uri != null
    // The bottom-end corner is 4 dp while the others are 16 dp, which gives the bubble a tail on
    // the sender's side.
    val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 4.dp, bottomStart = 16.dp)

    // The 48 dp start padding and End alignment push the bubble to the right and keep it clear of
    // the left edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 48.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.Top,
    ) {
        // Caps the bubble at 280 dp wide, and the 0.78 alpha makes it lighter than a delivered
        // bubble of the same colour.
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = shape,
            color = colors.bubbleMine.copy(alpha = 0.78f),
        ) {
            PendingAttachmentContent(
                colors = colors,
                isProcessing = isProcessing,
                uri = uri,
                onClick = onClick,
                caption = caption,
                uploadProgress = uploadProgress,
                fileSize = fileSize,
                fileName = fileName,
                mediaType = mediaType,
            )
        }
    }
}
