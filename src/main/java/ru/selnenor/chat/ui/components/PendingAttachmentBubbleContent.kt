/*
 * Renders the body of an outgoing media message that is still uploading. A fixed-height preview
 * area shows the local image when a path is known, or else a video or photo icon with a label.
 * Over it sit an upload progress badge in the top-right corner and, for videos, a type-and-size
 * badge in the bottom-left. Below come an optional caption and a right-aligned status line, which
 * uses the same progress percent and byte size as the badge. A tap on the preview passes the path
 * to the caller's callback only when canOpenImagePreview is true and a path exists.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.formatMediaSize

/**
 * mediaType is only ever compared with "video", so any other value, unknown ones included, is
 * drawn as a photo.
 */
@Composable
internal fun PendingAttachmentBubbleContent(
    colors: ChatUiColors,
    mediaType: String,
    previewImagePath: String?,
    onOpenImagePreview: (String) -> Unit,
    caption: String,
    uploadProgressPercent: Int?,
    mediaSizeBytes: Long,
    canOpenImagePreview: Boolean,
    uploadName: String
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // Keyed on the path and callback, so the same lambda instance survives recompositions
        // until one of them changes, which keeps the clickable modifier's onClick stable.
        val previewClick = remember(previewImagePath, onOpenImagePreview) {
            {
                val path = previewImagePath
                // With canOpenImagePreview true but no path, a tap does nothing, because the
                // callback is skipped.
                if (path != null) onOpenImagePreview(path)
            }
        }
        // Height is held between 160 and 240 dp. The clip comes before background and clickable so
        // that both the tint and the press ripple follow the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp, max = 240.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surfaceVariant.copy(alpha = 0.45f))
                .clickable(
                    enabled = canOpenImagePreview,
                    onClick = previewClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            if (previewImagePath != null) {
                ChatImagePreview(
                    path = previewImagePath,
                    contentDescription = uploadName,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = if (mediaType == "video") Icons.Default.Videocam else Icons.Default.Photo,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = colors.gradientStart
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = if (mediaType == "video") stringResource(R.string.chat_media_video) else stringResource(R.string.chat_media_photo),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // A null percent counts as not done, and any value of 100 or more counts as done.
            val uploadDone = uploadProgressPercent != null && uploadProgressPercent >= 100
            // The 999 dp corner radius is larger than half the badge height, so the surface is
            // drawn as a pill.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                shape = RoundedCornerShape(999.dp),
                color = Color.Black.copy(alpha = 0.55f)
            ) {
                UploadProgressBadge(
                    uploadDone = uploadDone,
                    uploadProgressPercent = uploadProgressPercent
                )
            }
            // Only videos get the bottom-left badge, which pairs the video label with the total
            // byte size.
            if (mediaType == "video") {
                val videoBadge = stringResource(R.string.chat_media_video)
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = Color.Black.copy(alpha = 0.55f)
                ) {
                    MediaTypeBadge(mediaKind = videoBadge, sizeBytes = mediaSizeBytes)
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // A caption of only whitespace is dropped together with its trailing spacer.
        if (caption.isNotBlank()) {
            Text(
                text = caption,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(2.dp))
        }
        // Status line: saving on server, bytes sent so far, or a generic sending label
        val timeText = when {
            // This branch is checked first, so once progress reaches 100 the line reads "saving on
            // server" even when the size is known.
            uploadProgressPercent != null && uploadProgressPercent >= 100 -> stringResource(R.string.chat_upload_saving_server)
            // Sent bytes are estimated as size times percent over 100 in Long arithmetic,
            // multiplying before dividing to keep precision. For example, 2,000,000 bytes at 25%
            // gives 500,000 shown against the 2,000,000 total. A size of zero falls through to the
            // generic label.
            uploadProgressPercent != null && mediaSizeBytes > 0L -> "${formatMediaSize(mediaSizeBytes * uploadProgressPercent / 100)} / ${formatMediaSize(mediaSizeBytes)}"
            else -> stringResource(R.string.chat_upload_sending_ellipsis)
        }
        // Aligned to the end of the outer Column, so it sits under the right edge of the preview.
        Text(
            text = timeText,
            modifier = Modifier.align(Alignment.End),
            color = colors.timeMine,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}
