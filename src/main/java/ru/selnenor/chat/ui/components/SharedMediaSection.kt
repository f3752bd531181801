/*
 * Adds a room's shared-content section to a caller's lazy list. The section has a divider and tab
 * row as its header, then rows for the active tab, an empty placeholder, and a trailing item that
 * asks for more. The caller owns all state. It passes the counts, the active tab id, the messages
 * for that tab, and the audio playback state, and it gets tab changes, clicks and page requests
 * back through callbacks. The tab row lists only tabs with a nonzero count, and every tab
 * dispatches through the shared tab id constants. SharedMediaViewer is separate. It maps the same
 * kind of message list to viewer items and opens the dialog on one target id.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.RoomMediaCounts
import ru.selnenor.chat.core.util.ChatLinkUtils
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.formatMediaSize
import ru.selnenor.chat.ui.util.resolveChatMediaKind
import ru.selnenor.chat.ui.util.toMediaViewerItem
import ru.selnenor.chat.ui.viewer.ChatMediaViewerDialog

/**
 * These tab ids link the dispatch in sharedMediaSection to the tab row. Any id other than links,
 * files or audio falls into the else branch and renders the media grid, so the media tab is
 * reached by default rather than by an explicit match.
 */
const val SHARED_TAB_AUDIO = "audio"
const val SHARED_TAB_FILES = "files"
const val SHARED_TAB_LINKS = "links"
const val SHARED_TAB_MEDIA = "media"

/**
 * This is an extension on LazyListScope, so it emits items into the caller's LazyColumn instead of
 * composing its own list. It does not filter by kind: every message in items is drawn with the row
 * style of activeTab.
 */
fun LazyListScope.sharedMediaSection(
    mediaCounts: RoomMediaCounts?,
    activeTab: String,
    items: List<Message>,
    hasMore: Boolean,
    colors: ChatUiColors,
    dividerColor: Color,
    onSelectTab: (String) -> Unit,
    onLoadMore: () -> Unit,
    onMediaClick: (Message) -> Unit,
    onFileClick: (Message) -> Unit,
    onLinkClick: (Message) -> Unit,
    onAudioClick: ((Message) -> Unit)? = null,
    playingAudioId: String? = null,
    isAudioPlaying: Boolean = false,
) {
    // A null count object adds nothing at all: no header, no placeholder and no load trigger, even
    // when hasMore is true.
    val counts = mediaCounts ?: return
    // The audio tab depends on the caller passing an audio handler. With counts.audio = 5 and
    // onAudioClick null, hasAudio is false and the tab is hidden.
    val hasAudio = onAudioClick != null && counts.audio > 0
    // The section is skipped when no tab would be shown. For example, media 0, files 0, links 0
    // and audio 3 with no audio handler returns here.
    if (counts.media == 0 && counts.files == 0 && counts.links == 0 && !hasAudio) return

    // The fixed key keeps the header item's identity stable when tabs switch, so only the rows
    // below it change.
    item(key = "shared_media_header") {
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(1.dp)
                .background(dividerColor),
        )
        Spacer(modifier = Modifier.height(8.dp))
        SharedMediaTabRow(
            counts = counts,
            activeTab = activeTab,
            showAudio = hasAudio,
            colors = colors,
            onSelectTab = onSelectTab,
        )
    }

    when (activeTab) {
        SHARED_TAB_LINKS -> {
            // Each tab uses its own key prefix because lazy list keys must be unique within the
            // list. The prefix keeps the same message id from colliding with a key left over from
            // another tab's rows.
            items(
                count = items.size,
                key = { index -> "sml_${items[index].id}" },
            ) { index ->
                val message = items[index]
                SharedLinkRow(message = message, colors = colors, onClick = { onLinkClick(message) })
            }
        }
        SHARED_TAB_FILES -> {
            items(
                count = items.size,
                key = { index -> "smf_${items[index].id}" },
            ) { index ->
                val message = items[index]
                SharedFileRow(message = message, colors = colors, onClick = { onFileClick(message) })
            }
        }
        // This branch runs whenever activeTab is the audio id, even if the tab row hides that tab.
        // In that case onAudioClick may be null, and the row clicks do nothing.
        SHARED_TAB_AUDIO -> {
            items(
                count = items.size,
                key = { index -> "sma_${items[index].id}" },
            ) { index ->
                val message = items[index]
                // Only the row whose id equals playingAudioId is selected. Playing also needs
                // isAudioPlaying, so a selected but paused row keeps its highlight and shows the
                // play icon.
                val selected = message.id == playingAudioId
                SharedAudioRow(
                    message = message,
                    colors = colors,
                    isSelected = selected,
                    isPlaying = selected && isAudioPlaying,
                    onClick = { onAudioClick?.invoke(message) },
                )
            }
        }
        else -> {
            // Messages are packed three per grid row. For example, 7 messages become rows of 3, 3
            // and 1, and SharedMediaGridRow pads the short last row.
            val mediaRows = items.chunked(3)
            // Keys are row indexes such as "smm_0" and "smm_1", not message ids. Adding or
            // removing a message shifts content between existing keyed rows instead of moving
            // items.
            items(
                count = mediaRows.size,
                key = { row -> "smm_$row" },
                contentType = { _ -> null },
            ) { row ->
                SharedMediaGridRow(
                    row = mediaRows[row],
                    colors = colors,
                    onOpenMediaViewer = onMediaClick,
                )
            }
        }
    }

    // The placeholder does not look at hasMore. An empty first page with more pending shows both
    // the empty text and the load trigger.
    if (items.isEmpty()) {
        item(key = "shared_media_empty") {
            Text(
                text = stringResource(R.string.chat_shared_media_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                color = colors.textHint,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    if (hasMore) {
        // The key includes the tab, so switching tabs creates a fresh trigger item. A lazy list
        // composes items only near the viewport, so this effect runs when the user scrolls to the
        // end. It runs again each time items.size changes while the item stays composed. If a load
        // adds nothing, the size is unchanged and no new request fires until the item leaves and
        // re-enters composition.
        item(key = "shared_media_more_$activeTab") {
            LaunchedEffect(activeTab, items.size) {
                onLoadMore()
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * A null targetId shows nothing. Messages for which toMediaViewerItem returns null are dropped.
 * The mapping is remembered per items value, so it is rebuilt only when the list changes by
 * equality.
 */
@Composable
fun SharedMediaViewer(
    targetId: String?,
    items: List<Message>,
    viewerTitle: String,
    onDismiss: () -> Unit,
) {
    val id = targetId ?: return
    val viewerItems = remember(items) {
        items.mapNotNull { it.toMediaViewerItem(null, null, null) }
    }
    // When the target is no longer among the viewer items, for example after the list reloads
    // without it, onDismiss lets the caller clear the target. The check below keeps the dialog
    // from opening in the meantime.
    LaunchedEffect(id, viewerItems) {
        if (viewerItems.none { it.messageId == id }) onDismiss()
    }
    if (viewerItems.any { it.messageId == id }) {
        ChatMediaViewerDialog(
            viewerItems,
            id,
            viewerTitle,
            false,
            onDismiss,
        )
    }
}

@Composable
private fun SharedMediaTabRow(
    counts: RoomMediaCounts,
    activeTab: String,
    showAudio: Boolean,
    colors: ChatUiColors,
    onSelectTab: (String) -> Unit,
) {
    // Tabs appear in a fixed order: media, files, links, audio. Any tab whose count is zero is
    // left out. Audio relies on showAudio, which already requires counts.audio > 0. Each label is
    // the localized tab name, a space, and the count.
    val tabs = buildList {
        if (counts.media > 0) add(SHARED_TAB_MEDIA to "${stringResource(R.string.chat_shared_tab_media)} ${counts.media}")
        if (counts.files > 0) add(SHARED_TAB_FILES to "${stringResource(R.string.chat_shared_tab_files)} ${counts.files}")
        if (counts.links > 0) add(SHARED_TAB_LINKS to "${stringResource(R.string.chat_shared_tab_links)} ${counts.links}")
        if (showAudio) add(SHARED_TAB_AUDIO to "${stringResource(R.string.chat_shared_tab_audio)} ${counts.audio}")
    }
    // Horizontal scrolling lets the tabs run wider than the screen instead of being squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEach { (tabId, label) ->
            val isActive = tabId == activeTab
            // A very large corner radius is clamped to half the chip height, so each tab draws as
            // a pill. Only the active tab gets a tinted fill.
            Surface(
                onClick = { onSelectTab(tabId) },
                shape = RoundedCornerShape(999.dp),
                color = if (isActive) colors.primary.copy(alpha = 0.15f) else Color.Transparent,
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (isActive) colors.primary else colors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(4.dp))
}

@Composable
private fun SharedMediaGridRow(
    row: List<Message>,
    colors: ChatUiColors,
    onOpenMediaViewer: (Message) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Videos use the thumbnail URL and other media use the media URL itself, so each kind
        // previews from the field that holds an image for it.
        row.forEach { message ->
            val isVideo = resolveChatMediaKind(message.mediaType, message.mediaMimeType, message.mediaFileName) == ChatMediaKind.Video
            // Для видео показываем кадр из thumbUrl.
            val previewUrl = if (isVideo) message.mediaThumbUrl else message.mediaUrl
            // A tile counts as previewable when either the URL or the blur hash is non-blank. With
            // only a blur hash, the preview still receives a null or blank URL.
            val hasPreview = previewUrl.isNullOrBlank() == false || message.mediaBlurHash.isNullOrBlank() == false
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colors.primary.copy(alpha = 0.08f))
                    .clickable { onOpenMediaViewer(message) },
                contentAlignment = Alignment.Center,
            ) {
                if (hasPreview) {
                    ChatImagePreview(
                        null,
                        previewUrl,
                        null,
                        Modifier.fillMaxSize(),
                        ContentScale.Crop,
                        message.mediaBlurHash,
                    )
                }
                // On a previewable video, a light play icon sits over the image. Without a
                // preview, a dimmer camera icon sits on the tinted background.
                if (isVideo) {
                    Icon(
                        imageVector = if (hasPreview) Icons.Filled.PlayCircle else Icons.Filled.Videocam,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(if (hasPreview) 30.dp else 26.dp),
                        tint = if (hasPreview) Color.White.copy(alpha = 0.92f) else colors.primary.copy(alpha = 0.6f),
                    )
                }
            }
        }
        // Weighted spacers fill the missing cells, so a short last row keeps tiles the same width
        // as full rows. A row of 1 gets two spacers.
        repeat(3 - row.size) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SharedFileRow(
    message: Message,
    colors: ChatUiColors,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.primary.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.primary,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A null file name falls back to the generic file label. An empty, non-null name is
            // shown as is.
            Text(
                text = message.mediaFileName ?: stringResource(R.string.chat_media_file),
                color = colors.textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The size line appears only for a positive size. A size of 0 or less is treated as
            // unknown and omitted.
            if (message.mediaFileSize > 0L) {
                Text(
                    text = formatMediaSize(message.mediaFileSize),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
private fun SharedLinkRow(
    message: Message,
    colors: ChatUiColors,
    onClick: () -> Unit,
) {
    // The first URL in the text is extracted once per content value and reused across
    // recompositions.
    val url = remember(message.content) { ChatLinkUtils.firstUrlIn(message.content) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.primary.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Link,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.primary,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            if (url != null) {
                Text(
                    text = url,
                    color = colors.primary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The trimmed text appears as a second line unless it equals the extracted URL. A
            // message that is only a link therefore shows once. If no URL was found, the whole
            // text is shown in secondary color.
            if (message.content.trim().isNotEmpty() && message.content.trim() != url) {
                Text(
                    text = message.content.trim(),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Строка вкладки «Аудио» (голосовое/файл). */
@Composable
private fun SharedAudioRow(
    message: Message,
    colors: ChatUiColors,
    isSelected: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.primary.copy(alpha = if (isSelected) 0.24f else 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.primary,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A missing or zero duration counts as no duration.
            val hasDuration = (message.voiceDurationMs ?: 0) > 0
            // A file name is used only for audio without a positive duration. Any voice recording,
            // or a blank name, shows the localized voice message label instead.
            val fileName = message.mediaFileName?.takeIf { it.isNotBlank() && !hasDuration }
            Text(
                text = fileName ?: stringResource(R.string.chat_media_voice_message),
                color = if (isSelected) colors.primary else colors.textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Empty parts are dropped, so the separator appears only between two present values,
            // as in "m:ss · dd.MM.yyyy". If both parts are empty, an empty line is still laid out.
            val subtitle = listOf(
                formatVoiceDuration(message.voiceDurationMs),
                formatSharedMediaDate(message.createdAt),
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(
                text = subtitle,
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Null and non-positive durations both give an empty string, and the subtitle then drops that
 * part.
 */
private fun formatVoiceDuration(durationMs: Int?): String {
    val ms = durationMs ?: return ""
    if (ms <= 0) return ""
    // Integer division truncates toward zero, so 61999 ms becomes 61 s and formats as "1:01".
    // Minutes are not wrapped into hours: 3725000 ms becomes "62:05".
    val totalSec = ms / 1000
    return "%d:%02d".format(totalSec / 60, totalSec % 60)
}

/**
 * Any input that Instant.parse rejects gives an empty string instead of throwing. Valid instants
 * are shown in the device's time zone, so the day can differ from the UTC day.
 */
private fun formatSharedMediaDate(isoTime: String): String = runCatching {
    Instant.parse(isoTime).atZone(ZoneId.systemDefault()).format(SHARED_MEDIA_DATE_FORMATTER)
}.getOrDefault("")

/**
 * A single DateTimeFormatter is shared by all rows. The class is immutable, so reusing it across
 * calls is fine.
 */
private val SHARED_MEDIA_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy")
