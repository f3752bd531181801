/*
 * Lays out an album's photos and videos as a grid and draws each tile with its picture, its
 * download state and a play mark for videos. MediaGrid splits the items into rows and looks up
 * each item's preview path, download progress and failure by message id, then hands these to
 * MediaGridTile. The tile chooses between a local preview, a remote picture and a placeholder
 * icon. It asks for a missing image preview through onEnsureImagePreview and passes taps and long
 * presses back to the caller. A tap reports the item, while a long press reports nothing.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.resolveChatMediaKind

/**
 * The photos and videos of an album as a grid of up to two tiles per row (a single item fills the
 * width). Each tile shows the local preview or the remote picture, a play mark for videos and the
 * download state; missing previews are requested once per tile. A tap opens the item (or toggles
 * selection in selection mode, decided by [onTileClick]); a long press opens the album menu.
 */
@Composable
internal fun MediaGrid(
    visualItems: List<Message>,
    colors: ChatUiColors,
    selectionMode: Boolean,
    previewPaths: Map<String, String>,
    downloadProgress: Map<String, Int>,
    downloadFailed: Set<String>,
    onTileClick: (Message) -> Unit,
    onTileLongClick: () -> Unit,
    onEnsureImagePreview: (Message) -> Unit,
) {
    // The grid is never wider than 280dp, and rows are 2dp apart; each tile's width comes from
    // this cap, split by row weights.
    Column(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // chunked(2) makes rows of two with a shorter last row, e.g. 5 items give rows of 2, 2 and
        // 1; a lone tile in the last row holds the row's only weight and so takes its whole width.
        visualItems.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Lookups use item.id, so an item missing from previewPaths or downloadProgress
                // gets null, and one missing from downloadFailed counts as not failed.
                row.forEach { item ->
                    MediaGridTile(
                        item = item,
                        colors = colors,
                        previewPath = previewPaths[item.id],
                        progress = downloadProgress[item.id],
                        failed = downloadFailed.contains(item.id),
                        selectionMode = selectionMode,
                        onClick = { onTileClick(item) },
                        onLongClick = onTileLongClick,
                        onEnsureImagePreview = onEnsureImagePreview,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(if (visualItems.size == 1) 4f / 3f else 1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws one tile: the kind is resolved from the message's media fields, and that kind decides
 * which remote URL is shown, whether a preview is requested and whether a play mark appears.
 */
@Composable
private fun MediaGridTile(
    item: Message,
    colors: ChatUiColors,
    previewPath: String?,
    progress: Int?,
    failed: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onEnsureImagePreview: (Message) -> Unit,
    modifier: Modifier,
) {
    // The kind comes from the media type, MIME type and file name together, so a message whose
    // mediaType field is vague can still resolve to Image or Video.
    val kind = resolveChatMediaKind(item.mediaType, item.mediaMimeType, item.mediaFileName)
    // Only images without a local preview ask for one; the key stops asking once it exists.
    LaunchedEffect(item.id, previewPath) {
        if (kind == ChatMediaKind.Image && previewPath == null) onEnsureImagePreview(item)
    }
    // Videos show their thumbnail URL rather than the video file, while images and anything else
    // use mediaUrl directly.
    val remote = if (kind == ChatMediaKind.Video) item.mediaThumbUrl else item.mediaUrl
    // The clip comes before the background and click handling, so the rounded corners bound both
    // the fill and the touch ripple; the whole tile takes tap and long press.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        // The preview is drawn when there is a local path or a non-blank remote URL; both are
        // passed, and ChatImagePreview decides which one to show.
        if (previewPath != null || !remote.isNullOrBlank()) {
            ChatImagePreview(
                path = previewPath,
                url = remote,
                contentDescription = item.mediaFileName,
                modifier = Modifier.fillMaxSize(),
                blurHash = item.mediaBlurHash,
            )
        } else {
            // Drawn when there is neither a local preview nor a usable remote URL, so an empty
            // tile still shows what it holds.
            Icon(Icons.Default.Photo, contentDescription = null, tint = colors.gradientStart)
        }
        when {
            // The when picks only the first match: failure beats progress, which beats the play
            // mark. Once a local preview exists, failure and progress are no longer shown.
            failed && previewPath == null -> Text("⚠", color = Color.White)
            // Progress is a percentage turned into a fraction, e.g. 45 becomes 0.45 of the ring.
            progress != null && previewPath == null -> CircularProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.size(32.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
            // The play mark is hidden in selection mode, and also while a failure or progress mark
            // is shown for a tile without a preview.
            kind == ChatMediaKind.Video && !selectionMode -> Icon(
                Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(999.dp))
                    .padding(6.dp),
                tint = Color.White,
            )
        }
    }
}
