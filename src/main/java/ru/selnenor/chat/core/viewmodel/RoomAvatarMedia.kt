package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Room avatar steps of the chat screen: copy the picked image into the cache, then upload it for
 * the current room. [repository] and [roomId] are read at each call, so they follow the screen.
 */
internal class RoomAvatarMedia(
    private val repository: () -> ChatRepository?,
    private val roomId: () -> String,
) {
    /** Copies [uri] into the upload cache under a name with the picked file's extension. */
    suspend fun copyPickedImageToCache(ctx: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val metadata = prepareRoomAvatarMetadata(ctx, uri)
        require(metadata.mimeType.startsWith("image/")) { "not an image: ${metadata.mimeType}" }
        cacheRoomAvatarFile(ctx, uri, metadata)
    }

    /**
     * Uploads [file] as the room's avatar and returns the URL the server stored. The cached copy is
     * deleted whether the upload succeeds or fails.
     */
    suspend fun uploadRoomAvatar(file: File): String {
        val repo = repository() ?: error("chat repository unavailable")
        val mime = URLConnection.guessContentTypeFromName(file.name) ?: "image/jpeg"
        return try {
            repo.uploadRoomAvatar(roomId = roomId(), file = file, mime = mime).getOrThrow()
        } finally {
            runCatching { file.delete() }
        }
    }
}
