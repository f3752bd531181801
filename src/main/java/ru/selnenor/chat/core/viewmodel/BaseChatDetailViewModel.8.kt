package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.media.ChatMediaKind
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.findCachedChatMedia
import ru.selnenor.chat.core.media.resolveChatMediaKind
import ru.selnenor.chat.core.model.Message

/**
 * Without appContext, local preferences, avatar upload and media caching are skipped.
 */
abstract class BaseChatDetailViewModel(
    private val appContext: Context?,
    private val mediaDownloadManager: MediaDownloadManager?,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    // Идентификаторы сообщений, для которых уже идёт загрузка превью/документа.
    private val inlineImagePreviewLoads = mutableSetOf<String>()

    /**
     * Покинуть текущую комнату.
     */
    fun leaveRoom() {
        viewModelScope.launch {
            runCatching {
                val state = _uiState.value
                val roomId = state.roomId
                val userId = state.currentUserId
                // Returning from launch inside runCatching ends the coroutine quietly. No error is
                // set.
                if (roomId.isBlank() || userId.isBlank()) return@launch

                matrixRepository.leaveRoom(userId, roomId)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = "Не удалось покинуть канал: ${error.message}")
            }
        }
    }

    /**
     * Обновить отображаемое имя и описание комнаты.
     * Любое из полей может быть null, тогда изменяется только второе.
     */
    fun updateRoomInfo(
        name: String? = null,
        description: String? = null
    ) {
        // State is read before launch, so the room, the user and the old values are those at call
        // time, not when the coroutine runs.
        val state = _uiState.value
        val oldName = state.chatTitle
        val oldDescription = state.roomDescription
        viewModelScope.launch {
            runCatching {
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch

                var finalName = oldName
                var finalDescription = oldDescription

                if (!name.isNullOrBlank() && name != oldName) {
                    // Rooms with this prefix keep their name only in local preferences and never
                    // reach the server. For room "tg2matrix_42" the key is
                    // "tg2matrix_name_tg2matrix_42".
                    if (roomId.startsWith("tg2matrix_")) {
                        val localName = "tg2matrix_name_$roomId"
                        // Without a context nothing is saved, yet the UI still shows the new name.
                        appContext?.getSharedPreferences("tg2matrix_chat_names", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.putString(localName, name)?.apply()
                        finalName = name
                    } else {
                        matrixRepository.setRoomName(userId, roomId, name)
                        finalName = name
                    }
                } else if (name.isNullOrBlank()) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localName = "tg2matrix_name_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_names", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.remove(localName)?.apply()
                        finalName = null
                    }
                }

                if (!description.isNullOrBlank() && description != oldDescription) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localKey = "tg2matrix_desc_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_desc", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.putString(localKey, description)?.apply()
                        finalDescription = description
                    } else {
                        matrixRepository.setRoomTopic(userId, roomId, description)
                        finalDescription = description
                    }
                } else if (description.isNullOrBlank()) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localKey = "tg2matrix_desc_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_desc", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.remove(localKey)?.apply()
                        finalDescription = null
                    }
                }

                // This copies the current state, not the captured one, so fields changed meanwhile
                // are kept.
                _uiState.value = _uiState.value.copy(chatTitle = finalName, roomDescription = finalDescription)

                // Only a non-null new value is logged. Clearing a name or description writes no
                // log.
                if ((finalName != null && finalName != oldName) || (finalDescription != null && finalDescription != oldDescription)) {
                    logBase("iNow", "event=room_info_updated room_id=$roomId new_name=${finalName} description_changed=${finalDescription != oldDescription}")
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = "Не удалось обновить информацию о канале: ${error.message}")
            }
        }
    }

    /**
     * Загрузить и установить аватар комнаты из ContentUri выбранного файла.
     * Жмём файл в кэш, загружаем в mxc через repository и вызываем setRoomAvatar.
     */
    fun uploadRoomAvatar(uri: Uri) {
        // Without a context this returns before launching, and no error is reported.
        val ctx = appContext ?: return
        val state = _uiState.value
        viewModelScope.launch {
            runCatching {
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch
                // The steps run in order: copy to cache, upload for an mxc URI, then set it on the
                // room. A failure at any step leaves roomAvatarUrl unchanged and sets error.
                val file = chatMedia.copyPickedImageToCache(ctx, uri)
                val mxc = chatMedia.uploadRoomAvatar(file)
                matrixRepository.setRoomAvatar(userId, roomId, mxc)
                _uiState.value = _uiState.value.copy(roomAvatarUrl = mxc)
                logBase("iNow", "event=room_avatar_updated room_id=${state.roomId} mxc=$mxc")
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = "Не удалось обновить аватар канала: ${error.message}")
            }
        }
    }

    /**
     * Удалить аватар комнаты.
     */
    fun deleteRoomAvatar() {
        val state = _uiState.value
        val oldAvatar = state.roomAvatarUrl
        viewModelScope.launch {
            runCatching {
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch
                
                // For prefixed rooms only the local preference is removed; the server is not
                // called.
                if (roomId.startsWith("tg2matrix_")) {
                    val localKey = "tg2matrix_avatar_$roomId"
                    appContext?.getSharedPreferences("tg2matrix_chat_avatars", android.content.Context.MODE_PRIVATE)
                        ?.edit()?.remove(localKey)?.apply()
                    _uiState.value = _uiState.value.copy(roomAvatarUrl = null)
                    logBase("iNow", "event=room_avatar_removed room_id=$roomId")
                } else {
                    matrixRepository.removeRoomAvatar(userId, roomId)
                    _uiState.value = _uiState.value.copy(roomAvatarUrl = null)
                    logBase("iNow", "event=room_avatar_removed room_id=$roomId")
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = "Не удалось удалить аватар канала: ${error.message}")
            }
        }
    }

    fun openPrivateChat(targetUserId: String, userName: String) {
        logBase(
            "iNow",
            "event=open_private_chat_start target_user_id_prefix=${targetUserId.take(8)} " +
                "current_room=${_uiState.value.roomId.take(8)} self=${_uiState.value.currentUserId.take(8)}",
        )
        viewModelScope.launch {
            // Any earlier error is cleared. isLoading is reset on both success and failure.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val roomId = matrixRepository.getOrCreatePrivateChat(
                    currentUserId = _uiState.value.currentUserId,
                    targetUserId = targetUserId,
                )
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    createdPrivateRoom = CreatedPrivateRoomData(roomId, userName, targetUserId),
                )
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.message ?: "Не удалось создать чат",
                )
            }
        }
    }

    fun callViaMember(targetUserId: String, userName: String, callType: String) {
        val state = _uiState.value
        // The call screen is a one-shot event that the UI clears through onCallNavigated.
        _uiState.value = _uiState.value.copy(
            navigateToCall = NavigateToCallData(
                targetUserId = targetUserId,
                targetDisplayName = userName,
                callType = callType,
                currentRoomId = state.roomId,
            )
        )
        logBase("i", "event=initiate_call target_user_id=$targetUserId call_type=$callType room_id=${state.roomId}")
    }

    /**
     * The UI clears these navigation events after acting on them, so they do not fire again.
     */
    fun onNavigated() {
        _uiState.value = _uiState.value.copy(navigateToPrivateChat = null)
    }

    fun onCallNavigated() {
        _uiState.value = _uiState.value.copy(navigateToCall = null)
    }

    protected fun resolveRenderableMediaKind(message: Message) =
        resolveChatMediaKind(
            mediaType = message.mediaType,
            mimeType = message.mediaMimeType,
            fileName = message.mediaFileName,
        )

    open fun openAttachment(message: Message) {
        val mediaKind = resolveRenderableMediaKind(message)
        // Unrecognised media is handled as a document.
        if (mediaKind == null) {
            openDocument(message)
            return
        }
        // Видео без URL в событии можно открыть только из локального кэша.
        if (mediaKind == ChatMediaKind.Video && message.mediaUrl.isNullOrBlank()) {
            val cachedUri = mediaDownloadManager?.getLocalContentUri(message.id, kind = "video")
            // A file recorded in cachedMediaPaths is also accepted when it still exists on disk.
            val imagesCached =
                _uiState.value.cachedMediaPaths[message.id]
                    ?.let(::File)
                    ?.exists() == true
            // With neither a URL nor a local copy, nothing is launched and the block is only
            // logged.
            if (cachedUri == null && !imagesCached) {
                logBase(
                    "w",
                    "event=chat_attachment_open_blocked_expired message_id=${message.id} reason=no_url_no_local",
                )
                return
            }
        }
        viewModelScope.launch { openAttachmentTask(this@BaseChatDetailViewModel, message, mediaKind) }
    }

    fun ensureMediaViewerPage(message: Message) {
        viewModelScope.launch { ensureMediaViewerPageTask(this@BaseChatDetailViewModel, message) }
    }

    open fun dismissMediaViewer(anchorMessageId: String? = null) {
        val state = _uiState.value
        val roomId = state.roomId
        val messageId = state.mediaViewerTargetMessageId
        // Clearing the target and both previews closes the viewer whether it showed an image or a
        // video.
        _uiState.value = _uiState.value.copy(
            previewLocalImagePath = null,
            previewVideoMessage = null,
            mediaViewerTargetMessageId = null,
        )
        logBase("iNow", "event=chat_media_viewer_dismiss room_id=$roomId message_id=$messageId")
    }

    fun dismissImagePreview() {
        _uiState.value = _uiState.value.copy(previewLocalImagePath = null)
    }

    fun previewLocalImage(path: String) {
        _uiState.value = _uiState.value.copy(previewLocalImagePath = path)
    }

    fun dismissVideoPreview() {
        _uiState.value = _uiState.value.copy(
            previewVideoMessage = null,
        )
    }

    /**
     * All three document fields are cleared together, so a later open starts from scratch.
     */
    fun consumeAttachmentOpen() {
        _uiState.value = _uiState.value.copy(openDocumentPath = null, openDocumentMimeType = null, openDocumentMessageId = null)
    }

    private fun openDocument(message: Message) {
        val context = appContext ?: return
        val serverUrl = message.mediaUrl
        if (serverUrl.isNullOrBlank()) {
            logBase("w", "event=chat_document_open_blocked_no_url message_id=${message.id}")
            return
        }
        val messageId = message.id
        // The full cache is checked first, then the inline preview, then the disk. Only an
        // existing file is used, and a stale path falls through to the download.
        val cachedPath = _uiState.value.cachedMediaPaths[messageId]
            ?: _uiState.value.inlineImagePreviewPaths[messageId]
            ?: findCachedChatMedia(context, messageId)?.absolutePath
        if (cachedPath != null && java.io.File(cachedPath).exists()) {
            logBase("iNow", "event=chat_document_open_cached message_id=$messageId")
            _uiState.value = _uiState.value.copy(
                openDocumentPath = cachedPath,
                openDocumentMimeType = message.mediaMimeType,
            )
            return
        }

        // The requested message is marked before the duplicate check, so a repeat tap during a
        // running load still records which document to open.
        _uiState.value = _uiState.value.copy(openDocumentMessageId = messageId)
        if (!inlineImagePreviewLoads.add(messageId)) return

        viewModelScope.launch { openDocumentTask(this@BaseChatDetailViewModel, messageId, message, context) }
    }

    open fun ensureInlineMediaPreview(message: Message) {
        viewModelScope.launch { ensureInlineMediaPreviewTask(this@BaseChatDetailViewModel, message) }
    }

    /**
     * Возвращает путь к уже кэшированному файлу медиа (полному или превью), если он есть, иначе null.
     */
    private fun ensureCachedMediaPath(message: Message, source: String): String? {
        // Without a server URL this returns null even if a local file exists.
        val serverUrl = message.mediaUrl
        if (serverUrl.isNullOrBlank()) {
            return null
        }
        val existingPreview = _uiState.value.cachedMediaPaths[message.id]
            ?: _uiState.value.inlineImagePreviewPaths[message.id]
        if (existingPreview != null && java.io.File(existingPreview).exists()) {
            return existingPreview
        }
        return null
    }

    protected fun ensureInlineMediaPreviewInternal(message: Message, source: String) {
        val context = appContext ?: return
        val messageId = message.id
        val hasUrl = !message.mediaUrl.isNullOrBlank()
        val hasFull = _uiState.value.cachedMediaPaths[messageId] != null
        val hasInline = _uiState.value.inlineImagePreviewPaths[messageId] != null
        val alreadyLoading = messageId in inlineImagePreviewLoads
        logBase(
            "iNow",
            "event=ensure_inline_preview_entry message_id=$messageId source=$source " +
                "media_type=${message.mediaType} has_url=$hasUrl has_full=$hasFull " +
                "has_inline=$hasInline already_loading=$alreadyLoading",
        )
        // These returns come before the reservation, so they never leave an entry in
        // inlineImagePreviewLoads.
        if (message.mediaUrl.isNullOrBlank()) return
        if (hasFull || hasInline) return

        val diskCached = findCachedChatMedia(context, messageId)
        // A zero-length file counts as a miss, so an empty file left on disk is downloaded again.
        if (diskCached != null && diskCached.length() > 0L) {
            logBase(
                "iNow",
                "event=ensure_inline_preview_disk_hit message_id=$messageId " +
                    "path=${diskCached.absolutePath} bytes=${diskCached.length()}",
            )
            // The one disk file serves as both preview and full file. A missing mediaType is
            // registered as "image".
            registerLocalMediaCache(
                messageId = messageId,
                previewPath = diskCached.absolutePath,
                fullPath = diskCached.absolutePath,
                mediaKind = (message.mediaType ?: "image").lowercase(),
                mimeType = message.mediaMimeType,
                displayName = message.mediaFileName,
            )
            return
        }

        // The message is reserved before the kind check. A false result means a load is already
        // running for it, so no second task starts.
        if (!inlineImagePreviewLoads.add(messageId)) return
        val mediaKind = message.mediaType
        val supportsInlinePreview = mediaKind == "image" || mediaKind == "video"
        if (!supportsInlinePreview) {
            // This releases the reservation for unsupported kinds so a later call is not blocked.
            // The comparison is exact, unlike the lowercased kind passed to
            // registerLocalMediaCache above.
            inlineImagePreviewLoads.remove(messageId)
            return
        }

        viewModelScope.launch {
            ensureInlineMediaPreviewInternalTask(this@BaseChatDetailViewModel, messageId, mediaKind, source, message, context)
        }
    }

}
