/*
 * Draws one row for a message's attached media: an icon chosen by kind, then a column with the
 * file name and an action line with an optional size. It reads only mediaKind, the passed colors
 * and the message's mediaFileName and mediaFileSize, so it keeps no state. A missing name or kind
 * falls back to generic string resources.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.formatMediaSize

@Composable
fun MediaFileRow(
    mediaKind: ChatMediaKind?,
    colors: ChatUiColors,
    message: Message
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = when (mediaKind) {
                ChatMediaKind.Video -> Icons.Default.Videocam
                ChatMediaKind.Image -> Icons.Default.Photo
                else -> Icons.Default.InsertDriveFile
            },
            contentDescription = null,
            tint = colors.gradientStart,
        )
        Column {
            // Without a stored file name, Video gets its own placeholder and every other kind,
            // including Image, Voice and null, shows the generic file text.
            val fileName = message.mediaFileName
                ?: stringResource(
                    if (mediaKind == ChatMediaKind.Video) R.string.chat_media_video
                    else R.string.chat_media_file
                )
            Text(
                text = fileName,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This when has no else branch, so it must name every ChatMediaKind value plus null; a
            // new kind will not compile until handled here.
            val openText = when (mediaKind) {
                ChatMediaKind.Video -> stringResource(R.string.chat_open_video)
                ChatMediaKind.Image -> stringResource(R.string.chat_open_image)
                ChatMediaKind.Voice -> stringResource(R.string.chat_voice_message)
                null -> stringResource(R.string.chat_open_file)
            }
            Text(
                text = buildString {
                    append(openText)
                    // Size is appended only when positive, so a size of 0 gives just the action
                    // text, while 2048 gives the action text, a bullet, then formatMediaSize's
                    // output.
                    if (message.mediaFileSize > 0) {
                        append(" • ")
                        append(formatMediaSize(message.mediaFileSize))
                    }
                },
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
