/*
 * Renders one pending attachment as a square tile using only the PendingChatAttachment it is
 * given, and hands control back solely through onRemove, so dropping the item from the list is the
 * caller's job. The tile first chooses between a preview layout and a file layout from the media
 * type and preview path. It then draws the remove button on top of whichever layout was chosen.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatImagePreview

/**
 * An 80 dp tile of the attachment composer: the photo or video frame when the item has a local
 * preview, otherwise a file icon with the name. The round button in the corner removes the item.
 */
@Composable
internal fun AttachmentThumbnail(
    attachment: PendingChatAttachment,
    colors: ChatUiColors,
    onRemove: () -> Unit,
) {
    // Only the exact strings "image" and "video" count as visual; any other value gets the file
    // layout.
    val isVisual = attachment.mediaType == "image" || attachment.mediaType == "video"
    // The clip comes before the background, so both the fill and anything drawn inside get the
    // rounded 12 dp corners.
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceVariant),
    ) {
        // Copying the path to a local val lets the null check below smart-cast it to a non-null
        // String for ChatImagePreview.
        val previewPath = attachment.previewPath
        // A visual item whose previewPath is null falls to the file layout with its name, instead
        // of showing an empty tile.
        if (isVisual && previewPath != null) {
            ChatImagePreview(
                path = previewPath,
                contentDescription = attachment.fileName,
                modifier = Modifier.fillMaxSize(),
            )
            // Videos get a white play glyph centred over the frame, which sets them apart from
            // photos.
            if (attachment.mediaType == "video") {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(26.dp),
                    tint = Color.White,
                )
            }
        } else {
            // This layout covers non-visual items and visual items that lack a preview path.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(6.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.InsertDriveFile,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = colors.primary,
                )
                // Long names wrap to two 10 sp lines and end in an ellipsis, within 68 dp (80 dp
                // minus 6 dp padding on each side).
                Text(
                    text = attachment.fileName,
                    color = colors.textSecondary,
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // This is declared last, so it draws above both layouts; the 55% black disc keeps the
        // white cross readable over light photos.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // Screen readers announce the remove action through this icon's content description.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.chat_attach_remove_cd),
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}
