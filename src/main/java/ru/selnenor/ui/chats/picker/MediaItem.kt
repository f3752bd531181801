/*
 * Pairs a content URI with whether it is an image or a video.
 */
package ru.selnenor.ui.chats.picker

import android.net.Uri

internal data class MediaItem(val uri: Uri, val kind: Kind) {
    enum class Kind { Image, Video }
}
