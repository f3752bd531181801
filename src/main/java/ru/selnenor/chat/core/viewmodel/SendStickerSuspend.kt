package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import ru.selnenor.chat.core.media.ChatMediaMetadata

/**
 * Sends an asset sticker as one image/webp attachment with an empty caption, reusing the cached
 * copy as the ready file.
 */
internal suspend fun BaseChatDetailViewModel.sendStickerFlow(
    ctx: Context,
    assetPath: String,
    roomId: String,
) {
    val cached =
        copyStickerAssetToCache(ctx, assetPath)
    // If the asset cannot be copied to cache, only a notice is shown and nothing is sent.
    if (cached == null) {
        _uiState.value =
            _uiState.value.copy(
                attachmentError = ChatDetailNotice.StickerSendFailed,
            )
        return
    }
    val uri = Uri.fromFile(cached)
    val meta =
        ChatMediaMetadata(
            uri = uri,
            displayName = cached.name,
            mimeType = "image/webp",
            mediaType = "image",
            fileSize = cached.length(),
        )
    // The sticker is already a ready file, so the other pending results are completed up front.
    // Because every deferred is already complete, nothing here waits on preview or blur-hash work.
    sendAttachmentComposerSingleFlow(
        entry =
            BaseChatDetailViewModel.ComposerEntry(
                metadata = meta,
                previewDeferred = CompletableDeferred(cached),
                fileDeferred = CompletableDeferred(cached),
                blurHashDeferred = CompletableDeferred(value = null),
            ),
        caption = "",
        roomId = roomId,
        silent = false,
    )
}
