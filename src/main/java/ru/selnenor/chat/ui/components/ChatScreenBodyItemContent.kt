/*
 * Renders one incoming upload row in a lazy list. It looks up the entry at the given index in the
 * captured upload list. It then hands that entry's sender, file details, byte progress, percent
 * and status, together with the shared colors, to ChatIncomingUploadBubble.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.selnenor.chat.core.viewmodel.IncomingUploadInfo
import ru.selnenor.chat.ui.theme.ChatUiColors

class ChatScreenBodyItemContent(
    private val items: List<IncomingUploadInfo>,
    private val colors: ChatUiColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[i]
        val senderName = item.senderName
        val fileName = item.fileName
        val mediaType = item.mediaType
        val fileSize = item.fileSize
        val sentBytes = item.sentBytes
        val percent = item.percent
        val status = item.status
        ChatIncomingUploadBubble(senderName, fileName, mediaType, fileSize, sentBytes, percent, status, colors)
    }
}
