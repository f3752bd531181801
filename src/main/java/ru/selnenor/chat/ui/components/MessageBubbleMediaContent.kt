/*
 * Draws the media area of a chat message bubble: a box sized from the message's media dimensions,
 * filled with either an image or thumbnail preview or a placeholder icon and label. On top it
 * stacks at most one state overlay, chosen in priority order: an error notice, then download
 * progress, then a play button for video. A size badge is added for previewed videos. All inputs
 * are fixed at construction, and the composable invoke() reads them on each composition. The
 * long-click, start-download and cancel-download callbacks are attached only to the small
 * clickable surfaces that the overlays draw.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.formatMediaSize

/** Превью/заглушка медиа и оверлеи загрузки. */
internal class MessageBubbleMediaContent(
    private val message: Message,
    private val mediaKind: ChatMediaKind?,
    private val imagePreviewPath: String?,
    private val downloadProgress: Int?,
    private val downloadFailed: Boolean,
    private val mediaUnavailable: Boolean,
    private val isMine: Boolean,
    private val hasLocalMediaCopy: Boolean,
    private val onLongClick: () -> Unit,
    private val onStartMediaDownload: (Message) -> Unit,
    private val colors: ChatUiColors,
    private val onCancelMediaDownload: (String) -> Unit,
) {
    /**
     * Builds the whole media box from the captured state; changing what is shown means
     * constructing a new instance with new values.
     */
    @Composable
    operator fun invoke() {
        // A missing, zero or negative width or height falls back to a fixed 160–240dp height range
        // instead of an aspect ratio.
        val mediaModifier = run {
            val w = message.mediaWidth?.takeIf { it > 0 }
            val h = message.mediaHeight?.takeIf { it > 0 }
            if (w != null && h != null) {
                // Float division keeps the fraction, so 1920x1080 gives 1.78. The clamp bounds
                // extreme shapes: 1000x4000 gives 0.25, raised to 0.5, so the box is never more
                // than twice as tall as it is wide.
                val ratio = (w.toFloat() / h).coerceIn(0.5f, 2.5f)
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
            } else {
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp, max = 240.dp)
            }
        }
        Box(
            modifier = mediaModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Images use the full media URL and videos use their thumbnail URL. Any other kind,
            // including a null kind, gets no URL, so its preview depends only on the local path.
            val mediaUrl = when (mediaKind) {
                ChatMediaKind.Image -> message.mediaUrl
                ChatMediaKind.Video -> message.mediaThumbUrl
                else -> null
            }
            // A local preview path is enough on its own, even when the URL is null or blank.
            val hasMediaPreview = imagePreviewPath != null || !mediaUrl.isNullOrBlank()
            if (hasMediaPreview) {
                // Without a file name, the content description falls back to the localized video
                // or photo label.
                val mediaFileName = message.mediaFileName
                    ?: if (mediaKind == ChatMediaKind.Video) {
                        stringResource(R.string.chat_media_video)
                    } else {
                        stringResource(R.string.chat_media_photo)
                    }
                ChatImagePreview(
                    path = imagePreviewPath,
                    url = mediaUrl,
                    contentDescription = mediaFileName,
                    modifier = Modifier.fillMaxSize(),
                    blurHash = message.mediaBlurHash,
                )
            } else {
                // Placeholder shown when neither a local path nor a usable URL exists.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Every kind except Video, including null, gets the photo icon and the photo
                    // label below.
                    Icon(
                        imageVector = if (mediaKind == ChatMediaKind.Video) {
                            Icons.Default.Videocam
                        } else {
                            Icons.Default.Photo
                        },
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = colors.gradientStart,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = if (mediaKind == ChatMediaKind.Video) {
                            stringResource(R.string.chat_media_video)
                        } else {
                            stringResource(R.string.chat_media_photo)
                        },
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A zero or unknown size hides the size line rather than showing "0".
                    if (message.mediaFileSize > 0L) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = formatMediaSize(message.mediaFileSize),
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // The badge needs a positive size and an actual preview. It is hidden while a download
            // is running, has failed, or the media is unavailable, so it does not compete with
            // those overlays.
            if (mediaKind == ChatMediaKind.Video && message.mediaFileSize > 0L) {
                val showVideoBadge = hasMediaPreview &&
                    downloadProgress == null &&
                    !downloadFailed &&
                    !mediaUnavailable
                if (showVideoBadge) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color.Black.copy(alpha = 0.55f),
                    ) {
                        // MediaSizeLabel is placed in a translucent rounded surface pinned to the
                        // bottom-left corner.
                        MediaSizeLabel(message)
                    }
                }
            }

            // The three branches of this chain are exclusive. Error and progress overlays appear
            // only when there is no local preview path. With a local path, control falls through
            // to the video branch even if a download failed or is still in progress.
            if ((downloadFailed || mediaUnavailable) && imagePreviewPath == null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "⚠",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(
                                if (mediaUnavailable) {
                                    R.string.chat_file_unavailable_expired
                                } else {
                                    R.string.chat_file_unavailable
                                },
                            ),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            } else if (downloadProgress != null && imagePreviewPath == null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Progress is a percentage mapped to the 0..1 range, so 40 becomes 0.4.
                        // The value is not clamped here.
                        CircularProgressIndicator(
                            progress = { downloadProgress / 100f },
                            modifier = Modifier.size(42.dp),
                            color = Color.White,
                            strokeWidth = 3.dp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "$downloadProgress%",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Downloaded bytes are estimated in Long arithmetic, multiplying before
                        // dividing to keep precision. For example, 5_000_000 * 40 / 100 =
                        // 2_000_000, shown as "done / total".
                        if (message.mediaFileSize > 0L) {
                            Text(
                                text =
                                    "${formatMediaSize(
                                        message.mediaFileSize * downloadProgress / 100,
                                    )} / ${formatMediaSize(message.mediaFileSize)}",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 10.sp,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Cancel appears only for incoming videos. It passes the message id,
                        // whereas starting a download passes the whole message. Because the
                        // surface consumes gestures, onLongClick is wired here too so a long press
                        // still reaches the bubble action.
                        if (mediaKind == ChatMediaKind.Video && !isMine) {
                            Spacer(Modifier.height(4.dp))
                            Surface(
                                modifier = Modifier.combinedClickable(
                                    onLongClick = onLongClick,
                                    onClick = { onCancelMediaDownload(message.id) },
                                ),
                                shape = RoundedCornerShape(8.dp),
                                color = Color.White.copy(alpha = 0.18f),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.chat_action_cancel),
                                    modifier = Modifier.padding(4.dp).size(16.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
            } else if (mediaKind == ChatMediaKind.Video && !mediaUnavailable) {
                // Reached for videos without a visible error or progress overlay, which includes
                // the cases where a local preview path hid them. The 999dp corner radius turns the
                // surface into a circle. The play icon itself has no click handler here.
                Surface(
                    modifier = Modifier.align(Alignment.Center),
                    shape = RoundedCornerShape(999.dp),
                    color = Color.Black.copy(alpha = 0.55f),
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = stringResource(R.string.chat_action_play),
                        modifier = Modifier.padding(10.dp).size(24.dp),
                        tint = Color.White,
                    )
                }
                // The download button needs its own checks because this branch is also reached
                // with a local preview path while a download is failed or running. It is shown
                // only for incoming videos that have no local copy and no download in progress or
                // failed.
                if (!isMine &&
                    downloadProgress == null &&
                    !downloadFailed &&
                    !hasLocalMediaCopy
                ) {
                    // Pinned top-left so it does not overlap the centred play button. As with
                    // cancel, the long-click is forwarded so the bubble action still works on this
                    // surface.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .combinedClickable(
                                onLongClick = onLongClick,
                                onClick = { onStartMediaDownload(message) },
                            ),
                        shape = RoundedCornerShape(999.dp),
                        color = Color.Black.copy(alpha = 0.55f),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = stringResource(R.string.chat_action_download),
                            modifier = Modifier.padding(6.dp).size(18.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}
