/*
 * Checks a picked image and uploads it as the room avatar, reporting the result through the view
 * model's UI state. Metadata reading and copying the image to a temporary file run on the IO
 * dispatcher. The repository upload follows, and the temp file is deleted whether or not the
 * upload succeeded. Wrong type, oversize, failed results and unexpected exceptions each set an
 * error notice rather than throwing.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BaseChatDetailViewModel.uploadRoomAvatarInternal(
    state: BaseChatDetailUiState,
    context: Context,
    uri: Uri,
) {
    try {
        // Without a repository the function returns silently and leaves the state unchanged.
        val repository = chatRepository ?: return
        val metadata = withContext(Dispatchers.IO) { prepareRoomAvatarMetadata(context, uri) }
        if (!metadata.mimeType.startsWith("image/")) {
            _uiState.value = _uiState.value.copy(error = ChatDetailNotice.AvatarNotImage)
            return
        }
        // Avatars are limited to 5 MiB.
        if (metadata.fileSize > 5_242_880L) {
            // A file of exactly 5,242,880 bytes passes; one byte more sets AvatarTooLarge.
            _uiState.value = _uiState.value.copy(error = ChatDetailNotice.AvatarTooLarge)
            return
        }
        val tempFile = withContext(Dispatchers.IO) { cacheRoomAvatarFile(context, uri, metadata) }
        val result = try {
            repository.uploadRoomAvatar(
                roomId = state.roomId,
                file = tempFile,
                mime = metadata.mimeType,
            )
        } finally {
            runCatching { tempFile.delete() }
        }
        // On success, a blank URL from the server keeps the avatar URL already shown rather than
        // clearing it.
        result
            .onSuccess { avatarUrl ->
                _uiState.value = _uiState.value.copy(
                    roomAvatarUrl = avatarUrl.ifBlank { _uiState.value.roomAvatarUrl },
                )
                logBase(
                    "iNow",
                    "event=chat_room_avatar_uploaded room_id=${state.roomId} bytes=${metadata.fileSize}",
                )
            }
            .onFailure { throwable ->
                logBase(
                    "w",
                    "event=chat_room_avatar_upload_failed room_id=${state.roomId} err=${throwable.message}",
                )
                _uiState.value = _uiState.value.copy(error = ChatDetailNotice.AvatarUploadFailed)
            }
    } catch (throwable: Exception) {
        // Exceptions from metadata, caching or the upload call end here and show the same
        // upload-failed notice as a failed result.
        logBase(
            "e",
            "event=chat_room_avatar_upload_crash type=${throwable::class.java.simpleName} message=${throwable.message}",
        )
        _uiState.value = _uiState.value.copy(error = ChatDetailNotice.AvatarUploadFailed)
    }
}
