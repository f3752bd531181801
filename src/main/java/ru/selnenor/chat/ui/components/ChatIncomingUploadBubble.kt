/*
 * Renders a left-aligned bubble with no callbacks for an upload in progress, so it changes only
 * when the caller passes new values. status picks one of two footers. The literal "processing"
 * shows a spinner and a label. Any other status shows a bar driven by percent and a byte count
 * driven by sentBytes and fileSize. mediaType picks both the icon and the fallback name, using the
 * same three-way split of "image", "video" and everything else.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatMediaSize

/**
 * Placeholder bubble for a file another member is still uploading: who sends it, the file, and how
 * far the upload got. While the server processes the file ([status] "processing") the bar spins
 * without a percentage.
 */
@Composable
fun ChatIncomingUploadBubble(
    senderName: String?,
    fileName: String?,
    mediaType: String?,
    fileSize: Long,
    sentBytes: Long,
    percent: Int,
    status: String,
    colors: ChatUiColors,
) {
    // Only this exact string switches to the spinner; any other status, unknown ones included,
    // keeps the progress bar.
    val processing = status == "processing"
    // The 48 dp end padding together with Start arrangement keeps the bubble on the incoming side
    // and stops it from reaching the far edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 48.dp),
        horizontalArrangement = Arrangement.Start,
    ) {
        // The small 4 dp corner sits at bottom start, as on an incoming bubble; alpha 0.78 makes
        // this bubble paler than bubbleOther at full opacity.
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 4.dp, bottomEnd = 16.dp),
            color = colors.bubbleOther.copy(alpha = 0.78f),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A null or blank name drops the line, so no empty gap is left above the file row.
                if (!senderName.isNullOrBlank()) {
                    Text(
                        text = senderName,
                        color = colors.gradientStart,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any mediaType other than "image" or "video", including null, gets the
                    // generic file icon.
                    Icon(
                        imageVector = when (mediaType) {
                            "image" -> Icons.Default.Photo
                            "video" -> Icons.Default.Videocam
                            else -> Icons.Default.InsertDriveFile
                        },
                        contentDescription = null,
                        tint = colors.gradientStart,
                    )
                    // Only a null fileName falls back to the type label; an empty name is shown as
                    // it is.
                    Text(
                        text = fileName ?: stringResource(
                            when (mediaType) {
                                "image" -> R.string.chat_media_photo
                                "video" -> R.string.chat_media_video
                                else -> R.string.chat_media_file
                            },
                        ),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (processing) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The spinner is indeterminate, so percent is ignored while the file is
                        // processing.
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = colors.primary, strokeWidth = 2.dp)
                        // Videos get their own processing label; every other type shares the
                        // generic label with an ellipsis.
                        Text(
                            text = stringResource(
                                if (mediaType == "video") R.string.chat_upload_processing_video else R.string.chat_upload_processing_ellipsis,
                            ),
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    // percent is clamped before dividing, so 42 gives 0.42, 130 draws a full bar
                    // and -5 an empty one. sentBytes is likewise capped at fileSize below, so the
                    // count never exceeds the total.
                    LinearProgressIndicator(
                        progress = { (percent.coerceIn(0, 100)) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.primary,
                        trackColor = colors.primary.copy(alpha = 0.15f),
                    )
                    // With a known size the line counts bytes, e.g. "1.2 МБ / 4.8 МБ"; without one it
                    // only says the file is being received.
                    Text(
                        text = if (fileSize > 0L) {
                            "${formatMediaSize(sentBytes.coerceAtMost(fileSize))} / ${formatMediaSize(fileSize)}"
                        } else {
                            // A fileSize of 0 or less means the total is unknown, so no byte count
                            // is shown.
                            stringResource(R.string.chat_upload_receiving)
                        },
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
