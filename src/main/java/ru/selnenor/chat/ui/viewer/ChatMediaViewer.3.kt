/*
 * Helpers for the chat media viewer that format message timestamps and playback durations, share a
 * media item through the system chooser, and read a video's on-screen aspect ratio. Sharing runs
 * in two steps: resolveShareUri finds a content URI, preferring the download manager's cached copy
 * and then a file on disk, and shareMediaItem wraps that URI in a send intent. Every helper
 * returns null or an empty result, or does nothing, rather than throwing.
 */
package ru.selnenor.chat.ui.viewer

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.chatMediaContentUri
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

/**
 * If the date before 'T' matches today's local date, only the first five characters after 'T' are
 * shown. Any other ten-character date is reordered into day.month.year. Input with no 'T' gives an
 * empty date part and is returned unchanged.
 */
internal fun formatViewerTimestamp(createdAt: String?): String {
    if (createdAt.isNullOrBlank()) return ""
    val datePart = createdAt.substringBefore('T', "")
    val timePart = createdAt.substringAfter('T', "").take(5)
    val todayPart = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    return when {
        datePart == todayPart && timePart.length == 5 -> timePart
        datePart.length == 10 -> {
            val day = datePart.substring(8, 10)
            val month = datePart.substring(5, 7)
            val year = datePart.substring(0, 4)
            "$day.$month.$year"
        }

        else -> createdAt
    }
}

/**
 * For example, 3725000 ms is 3725 s and gives "1:02:05", while 65000 ms gives "01:05". Negative
 * input is clamped to "00:00".
 */
internal fun formatPlaybackDuration(durationMs: Int): String {
    val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

internal fun resolveShareUri(
    context: Context,
    item: ChatMediaViewerItem,
    downloadManager: MediaDownloadManager?,
): Uri? {
    val kindKey = when (item.kind) {
        ChatMediaKind.Image -> "image"
        ChatMediaKind.Video -> "video"
        ChatMediaKind.Voice -> "voice"
    }
    // Exceptions from the download manager count as a cache miss, so the file fallback still runs.
    val cachedContentUri = runCatching {
        downloadManager?.getLocalContentUri(item.messageId, kindKey)
    }.getOrNull()
    if (cachedContentUri != null) {
        return Uri.parse(cachedContentUri)
    }

    val path = sharePath(item) ?: return null
    val shareFile = File(path)
    // A missing file returns null, and shareMediaItem then does nothing.
    if (!shareFile.exists()) return null
    return chatMediaContentUri(context, shareFile)
}

internal fun shareMediaItem(
    context: Context,
    item: ChatMediaViewerItem,
    downloadManager: MediaDownloadManager?,
) {
    val contentUri = resolveShareUri(context, item, downloadManager) ?: return
    // An explicit MIME type wins; otherwise a wildcard type matching the media kind is used.
    val mime = item.mimeType ?: when (item.kind) {
        ChatMediaKind.Image -> "image/*"
        ChatMediaKind.Video -> "video/*"
        ChatMediaKind.Voice -> "audio/*"
    }

    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, contentUri)
        // Without this flag the receiving app could not read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A failure to start the chooser is swallowed, so sharing fails silently.
    runCatching {
        context.startActivity(
            Intent.createChooser(sendIntent, context.getString(R.string.chat_viewer_share)),
        )
    }
}

/**
 * For example, 1920x1080 with rotation 90 gives 1080/1920 = 0.5625. Missing or non-positive
 * dimensions, or any read error, give null.
 */
internal fun readVideoAspectRatio(videoPath: String): Float? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(videoPath)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toFloatOrNull() ?: return null
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toFloatOrNull() ?: return null
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull() ?: 0
        // A quarter-turn rotation swaps the displayed width and height.
        val rotatedForDisplay = rotation == 90 || rotation == 270
        val effectiveWidth = if (rotatedForDisplay) height else width
        val effectiveHeight = if (rotatedForDisplay) width else height
        if (effectiveWidth > 0f && effectiveHeight > 0f) effectiveWidth / effectiveHeight else null
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every exit, including the early null returns.
        runCatching { retriever.release() }
    }
}
