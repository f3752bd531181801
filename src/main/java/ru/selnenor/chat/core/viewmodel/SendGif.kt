package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.CompletableDeferred

import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.model.GifItem

internal suspend fun BaseChatDetailViewModel.sendGifFlow(ctx: Context, item: GifItem, roomId: String) {
    // A failed download only sets the GifLoadFailed notice; nothing is queued or sent.
    val file = downloadGifToCache(ctx, item) ?: run {
        _uiState.value = _uiState.value.copy(attachmentError = ChatDetailNotice.GifLoadFailed)
        return
    }
    val meta = ChatMediaMetadata(
        uri = Uri.fromFile(file),
        displayName = file.name,
        mimeType = "image/gif",
        mediaType = "image",
        fileSize = file.length(),
    )
    // The file is already local, so every deferred starts completed: the GIF is its own preview
    // and the blur hash is null.
    val entry = BaseChatDetailViewModel.ComposerEntry(
        metadata = meta,
        previewDeferred = CompletableDeferred(file),
        fileDeferred = CompletableDeferred(file),
        blurHashDeferred = CompletableDeferred(value = null),
    )
    sendAttachmentComposerSingleFlow(entry, caption = "", roomId, silent = false)
}
