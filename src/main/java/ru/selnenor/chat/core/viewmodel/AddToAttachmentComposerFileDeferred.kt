/*
 * Copies the picked attachment into the cache and returns it, except that video the compressor
 * flags is replaced by a compressed copy when compression succeeds. Start, finish and fallback are
 * logged through the view model, tagged with the local id.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import java.io.File
import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.media.ChatVideoCompressor
import ru.selnenor.chat.core.media.cacheChatMediaFile

internal suspend fun saveFile(
    ctx: Context,
    uri: Uri,
    metadata: ChatMediaMetadata,
    model: BaseChatDetailViewModel,
    localId: String,
): File {
    val cachedFile = cacheChatMediaFile(ctx, uri, metadata.displayName, metadata.mimeType)
    // Non-video media, and video that shouldCompress declines, go back as the cached copy with no
    // compression attempt.
    if (metadata.mediaType != "video" || !ChatVideoCompressor.shouldCompress(ctx, cachedFile)) {
        return cachedFile
    }
    val origSize = cachedFile.length()
    model.logBase("iNow", "event=chat_attachment_compress_start local_id=$localId orig_size=$origSize")
    val compressed = ChatVideoCompressor.compress(ctx, cachedFile, File(ctx.cacheDir, "chat_compressed"))
        ?.also { compressedFile ->
            model.logBase("iNow", "event=chat_attachment_compress_done local_id=$localId orig_size=$origSize new_size=${compressedFile.length()}")
            // The cached original is deleted only after compression returns a file; on a null
            // result it is kept and returned below.
            runCatching { cachedFile.delete() }
        }
    if (compressed == null) {
        model.logBase("w", "event=chat_attachment_compress_fallback local_id=$localId — using original")
    }
    return compressed ?: cachedFile
}
