/*
 * Holds one media entry: its URI, a video flag and its add timestamp.
 */
package ru.selnenor.chat.ui.components

import android.net.Uri

internal data class RecentMediaItem(
    val uri: Uri,
    val isVideo: Boolean,
    val dateAdded: Long,
)
