/*
 * Draws the inside of the bubble for an attachment that is still uploading. Images and videos are
 * handed over whole to PendingAttachmentBubbleContent. Every other type, voice notes included,
 * gets the layout built here: an icon with the name and size, then the caption, then the upload
 * state on a pill.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatMediaSize

/**
 * Inside of a bubble for an attachment still being sent. Photos and videos show their preview
 * with the upload badges (a photo with a local file can be opened); other files and voice notes
 * show an icon, the name and size, and the upload progress on a dark pill.
 */
@Composable
internal fun PendingAttachmentContent(
    colors: ChatUiColors,
    isProcessing: Boolean,
    uri: String?,
    onClick: (String) -> Unit,
    caption: String,
    uploadProgress: Int?,
    fileSize: Long,
    fileName: String,
    mediaType: String,
) {
    // The type must match "image" or "video" exactly; any other string, including an empty one,
    // falls through to the file layout below.
    if (mediaType == "image" || mediaType == "video") {
        // Only an image with a non-null uri can be opened; a video passes its uri as the preview
        // but stays unopenable here.
        PendingAttachmentBubbleContent(
            colors = colors,
            mediaType = mediaType,
            previewImagePath = uri,
            onOpenImagePreview = onClick,
            caption = caption,
            uploadProgressPercent = uploadProgress,
            mediaSizeBytes = fileSize,
            canOpenImagePreview = mediaType == "image" && uri != null,
            uploadName = fileName,
        )
        // The early return keeps the file layout from being drawn as well.
        return
    }
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // "voice" gets the microphone icon; any other type that reaches here gets the generic
            // file icon.
            Icon(
                imageVector = if (mediaType == "voice") Icons.Default.Mic else Icons.Default.InsertDriveFile,
                contentDescription = null,
                tint = colors.gradientStart,
            )
            // With fill set to false the name column can shrink, so a long file name ends in an
            // ellipsis instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f, fill = false)) {
                Text(
                    text = fileName,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A size of zero or less is treated as unknown and is not shown.
                if (fileSize > 0L) {
                    Text(
                        text = formatMediaSize(fileSize),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Blank captions, whitespace included, add no line.
        if (caption.isNotBlank()) {
            Text(text = caption, color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        }
        // The pill sits at the end of the column, on a 35% black background, and holds the
        // processing or progress row.
        Row(
            modifier = Modifier
                .align(Alignment.End)
                .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(999.dp)),
        ) {
            PendingAttachmentRowContent(isProcessing = isProcessing, uploadProgress = uploadProgress)
        }
    }
}
