package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.CompletableDeferred

import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.model.GifItem

internal suspend fun BaseChatDetailViewModel.sendGif(ctx: Context, item: GifItem, roomId: String) {
    // A failed download only sets the GifLoadFailed notice; nothing is queued or sent.
    val file = downloadGifToCache(ctx, item) ?: run {
        _uiState.value = _uiState.value.copy(notice = ChatDetailNotice.GifLoadFailed)
        return
    }
    val meta = ChatMediaMetadata(
        uri = Uri.fromFile(file),
        displayName = file.name,
        mimeType = "image/gif",
        bucket = "image",
        size = file.length(),
    )
    // The file is already local, so every deferred starts completed, with progress and risk as
    // null.
    val entry = ComposerEntry(
        metadata = meta,
        progress = CompletableDeferred(value = null),
        bytes = CompletableDeferred(file),
        risk = CompletableDeferred(value = null),
    )
    sendAttachmentComposerSingle(entry, caption = "", roomId, silent = false)
}
