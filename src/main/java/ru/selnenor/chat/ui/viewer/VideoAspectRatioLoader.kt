/*
 * Gets a video aspect ratio from the item's media path and returns null when the item has no path.
 */
package ru.selnenor.chat.ui.viewer

import kotlinx.coroutines.CoroutineScope
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

internal class VideoAspectRatioLoader(
    private val item: ChatMediaViewerItem
) {
    suspend operator fun invoke(scope: CoroutineScope): Float? {
        val path = item.mediaPath ?: return null
        return readVideoAspectRatio(path)
    }
}
