package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import ru.selnenor.chat.core.media.ChatMediaMetadata

/**
 * Sends an asset sticker as one image/webp attachment with an empty caption, reusing the cached
 * copy as the ready file.
 */
internal suspend fun BaseChatDetailViewModel.sendStickerSuspend(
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
                notice = ChatDetailNotice.StickerSendFailed,
            )
        return
    }
    val uri = Uri.fromFile(cached)
    val meta =
        ChatMediaMetadata(
            uri = uri,
            fileName = cached.name,
            mimeType = "image/webp",
            serverKind = "image",
            sizeBytes = cached.length(),
        )
    // The sticker is already a ready file, so the other pending results are completed up front.
    val deferredPoster =
        CompletableDeferred<ByteArray?>().apply { complete(null) }
    val deferredMp4 =
        CompletableDeferred<Pair<ByteArray, String>?>().apply { complete(null) }
    // Because every deferred is already complete, nothing here waits on poster or MP4 work.
    sendAttachmentComposerSingle(
        entry =
            ComposerEntry(
                metadata = meta,
                posterBytesDeferred = deferredPoster,
                readyFileDeferred = CompletableDeferred(cached),
                mp4GifBytesDeferred = deferredMp4,
            ),
        caption = "",
        roomId = roomId,
        canonicalText = false,
    )
}
