package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.Message

abstract class BaseChatDetailViewModel : ViewModel() {

    // ── Message selection ──────────────────────────────────────────────

    /** Start a selection with an initial selected message. */
    fun startMessageSelection(messageId: String) {
        // Any existing selection is replaced, not extended.
        _uiState.value = _uiState.value.copy(
            selectedMessageIds = setOf(messageId),
        )
    }

    /** Toggle a message in/out of the selection set. */
    fun toggleMessageSelection(messageId: String) {
        val state = _uiState.value
        // A new set is built so the set held by the previous state is never mutated.
        val newIds = state.selectedMessageIds.toMutableSet()
        if (newIds.contains(messageId)) {
            newIds.remove(messageId)
        } else {
            newIds.add(messageId)
        }
        _uiState.value = state.copy(selectedMessageIds = newIds)
    }

    /** Clear all selections. */
    fun clearMessageSelection() {
        _uiState.value = _uiState.value.copy(
            selectedMessageIds = emptySet(),
        )
    }

    /** Replace the selected message IDs set. */
    fun selectMessages(ids: Set<String>) {
        // Passing an empty set clears the selection.
        _uiState.value = _uiState.value.copy(selectedMessageIds = ids)
    }

    // ── Reply ────────────────────────────────────────────────────────

    /** Set a message as the reply target (or clear with null). */
    fun setReplyingTo(message: Message?) {
        _uiState.value = _uiState.value.copy(replyingToMessage = message)
    }

    /** Clear the active reply target. */
    fun clearReply() {
        _uiState.value = _uiState.value.copy(replyingToMessage = null)
    }

    // ── Edit ──────────────────────────────────────────

    /** Composer text saved by [startEditMessage] and restored by [cancelEditMessage]. */
    private var draftStashedForEdit: String? = null

    /**
     * Stash the composer draft and load [message]'s text for editing.
     * Any active reply target is cleared.
     */
    open fun startEditMessage(message: Message) {
        // The draft must be saved before the state copy below overwrites messageText with the
        // message content.
        draftStashedForEdit = _uiState.value.messageText
        _uiState.value = _uiState.value.copy(
            replyingToMessage = null,
            editingMessage = message,
            messageText = message.content,
        )
    }

    /**
     * Exit edit mode without saving. Restores the composer draft that was
     * in place before [startEditMessage] was called.
     *
     * Override to hook custom restoration logic.
     */
    open fun cancelEditMessage() {
        // With no stashed draft, for example when cancel runs without a prior start, the composer
        // is cleared to an empty string rather than left with the edited text.
        val draft = draftStashedForEdit ?: ""
        draftStashedForEdit = null
        _uiState.value = _uiState.value.copy(
            editingMessage = null,
            isSavingEdit = false,
            messageText = draft,
        )
    }

    // ── Media download ──────────────────

    /** Record that a message's media download/decrypt failed. */
    internal fun markFailed(messageId: String) {
        val current = _uiState.value.mediaDownloadFailed
        // Re-marking an already failed message emits no new state.
        if (messageId !in current) {
            _uiState.value = _uiState.value.copy(mediaDownloadFailed = current + messageId)
        }
    }

    /** Clear the failed flag for a message (e.g. on retry). */
    internal fun clearDownloadFailed(messageId: String) {
        val current = _uiState.value.mediaDownloadFailed
        // Clearing a message that is not marked failed emits no new state.
        if (messageId in current) {
            _uiState.value = _uiState.value.copy(mediaDownloadFailed = current - messageId)
        }
    }

    /** Start a background download for [message]. */
    fun startMediaDownload(message: Message) {
        val manager = mediaDownloadManager ?: return
        // A null or blank media URL means there is nothing to fetch, so no download starts.
        val rawUrl = message.mediaUrl?.takeIf { it.isNotBlank() } ?: return
        val absoluteUrl = absolutizeMediaUrl(rawUrl)
        val messageId = message.id
        manager.acquire(
            messageId = messageId,
            mediaUrl = absoluteUrl,
            mediaFileName = message.mediaFileName,
            mediaFileSize = message.mediaFileSize,
            mediaMimeType = message.mediaMimeType,
            mediaType = (message.mediaType ?: "video").lowercase(),
        )
    }

    /** Cancel an in-progress download for [messageId]. */
    fun cancelMediaDownload(messageId: String) {
        mediaDownloadManager?.cancel(messageId)
        // Progress is cleared even when no download manager exists, so a stale percentage never
        // outlives the cancel.
        clearDownloadProgress(messageId)
    }

    /** Update download progress for [messageId]. */
    internal fun setDownloadProgress(messageId: String, pct: Int) {
        val current = _uiState.value.mediaDownloadProgress
        val prevPct = current[messageId]
        // An unchanged percentage returns early, so repeated reports emit no new state and write
        // no log line.
        if (prevPct == pct) return
        _uiState.value = _uiState.value.copy(
            mediaDownloadProgress = current + (messageId to pct),
        )
        logBase(
            level = "iNow",
            message = "event=chat_media_download_progress message_id=$messageId pct=$pct previous=${prevPct ?: -1}",
        )
    }

    /** Remove download progress entry for [messageId]. */
    internal fun clearDownloadProgress(messageId: String) {
        val current = _uiState.value.mediaDownloadProgress
        if (messageId in current) {
            _uiState.value = _uiState.value.copy(
                mediaDownloadProgress = current - messageId,
            )
        }
    }

    /**
     * Rehydrate local media paths from disk. Runs on IO and does nothing
     * without an application context.
     */
    protected fun rehydrateMediaPathsFromDisk() {
        val ctx = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            rehydrateMediaPathsFromDiskBlock(ctx, this@BaseChatDetailViewModel)
        }
    }

    // ── Mark as read ──────────────────────────────────

    /**
     * Mark the current room as read. Delegates to `ChatRepository.markAsRead()`.
     */
    protected suspend fun markRoomAsRead(source: String, latestMessageId: String? = null): Result<Unit> {
        // A missing repository yields a failure result instead of throwing.
        val repo = chatRepository ?: return Result.failure(IllegalStateException("chatRepository is null"))
        val roomId = _uiState.value.roomId
        logBase("i", "event=chat_mark_read_requested open_id=$openId source=$source room_id=$roomId elapsed_ms=${elapsedMs()}")
        val result = repo.markAsRead(roomId, latestMessageId)
        if (result.isSuccess) {
            logBase("i", "event=chat_mark_read_success open_id=$openId source=$source room_id=$roomId elapsed_ms=${elapsedMs()}")
        } else {
            logBase("w", "event=chat_mark_read_failed open_id=$openId source=$source room_id=$roomId message=${result.exceptionOrNull()?.message}")
        }
        return result
    }

    /** Fire-and-forget variant of [markRoomAsRead] — safe to call from non-suspend contexts. */
    protected fun markRoomAsReadAsync(source: String, latestMessageId: String? = null) {
        // The result is dropped. The job is cancelled with viewModelScope when the view model is
        // cleared.
        viewModelScope.launch { markRoomAsRead(source, latestMessageId) }
    }

    /**
     * Edge-triggers [markRoomAsReadAsync] when the screen becomes visible
     * after having been hidden.
     */
    fun onScreenVisibilityChanged(visible: Boolean) {
        val wasVisible = screenVisible
        screenVisible = visible
        // This runs only on a hidden-to-visible edge. screenVisible starts false, so the first
        // visible report marks the room read and repeated visible reports do nothing.
        if (visible && !wasVisible) {
            val roomId = _uiState.value.roomId
            logBase("i", "event=chat_visibility_resumed room_id=$roomId")
            markRoomAsReadAsync(source = "resume_visible")
        }
    }

    @Volatile
    private var screenVisible: Boolean = false

    companion object
}
