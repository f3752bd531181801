package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import ru.selnenor.chat.core.media.PreparedChatMedia
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.ScheduleMessageResult
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

/** Base view model for chat detail screens. */
abstract class BaseChatDetailViewModel(
    internal val chatRepository: ChatRepository? = null,
    internal val appContext: Context? = null,
    private val roomId: String,
    private val scheduledMessageRepository: ScheduledMessageRepository? = null,
) : ViewModel() {
    companion object

    private val _uiState = MutableStateFlow(BaseChatDetailUiState(roomId = roomId))

    private val composerPrepared = linkedMapOf<String, ComposerEntry>()

    private var preparedAttachmentDraft: PreparedChatMedia? = null

    /** Scheduled-send a single prepared item with the bound caption through the deferred-attachment flow. */
    fun scheduleAttachmentComposer(scheduledAtMs: Long) {
        if (scheduledMessageRepository == null) return
        // The list is a snapshot, so clearing composerPrepared below does not empty it. The linked
        // map keeps the order in which entries were added.
        val entries = composerPrepared.values.toList()
        if (entries.isEmpty()) return
        if (entries.size > 1) {
            _uiState.value = _uiState.value.copy(
                attachmentSendError = ChatDetailNotice.ScheduleSingleFileOnly,
            )
            logBase(
                "iNow",
                "event=schedule_attachment_composer_rejected reason=multi_not_supported count=${entries.size}",
            )
            return
        }
        val entry = entries.single()
        val caption = _uiState.value.attachmentComposerCaption.trim()
        // The room id is read from the UI state, not from the constructor parameter.
        val roomId = _uiState.value.roomId
        // The in-flight check comes after the entry-count check, so a multi-entry composer is
        // still rejected with a notice even while an earlier schedule is running. A repeat tap
        // during a running schedule returns here before the composer is touched.
        if (_uiState.value.scheduleSendInFlight) return
        _uiState.value = _uiState.value.copy(
            scheduleSendInFlight = true,
        )
        val myId = _uiState.value.currentUserId
        // Falls back to an empty name when the current user is missing from members.
        val myName =
            _uiState.value.members.firstOrNull { it.userId == myId }?.name ?: ""
        val replyToId = _uiState.value.replyingTo?.id
        // The composer is cleared before the request runs, which is why the entry, caption and
        // reply id are copied into locals above. Failure handling in runScheduleAttachment does
        // not bring them back.
        composerPrepared.clear()
        _uiState.value = _uiState.value.copy(
            attachmentComposerEntries = emptyList(),
            attachmentComposerCaption = "",
        )
        viewModelScope.launch {
            scheduleAttachmentComposerEntry(
                entry = entry,
                roomId = roomId,
                mySenderId = myId,
                mySenderName = myName,
                caption = caption,
                replyToId = replyToId,
                scheduledAtMs = scheduledAtMs,
            )
        }
    }

    /**
     * Schedules [file] with [caption] through the scheduled-message repository and reports success
     * through [onSuccess]; failures clear the in-flight flag and set a notice in the UI state.
     */
    internal suspend fun runScheduleAttachment(
        roomId: String,
        senderId: String,
        senderName: String,
        caption: String,
        replyToId: String?,
        scheduledAtMs: Long,
        file: File,
        mimeType: String,
        mediaType: String,
        onSuccess: (ScheduleMessageResult.Success) -> Unit,
    ) {
        // scheduleAttachmentComposer returns before setting the in-flight flag when there is no
        // repository, so that path never leaves the flag stuck here.
        val scheduledRepo = scheduledMessageRepository ?: return
        try {
            // A new key is made on every call, so two separate calls are never treated as the same
            // request. Only retries inside the repository call can reuse it.
            val idempotencyKey = UUID.randomUUID().toString()
            val result = scheduledRepo.scheduleWithAttachment(
                roomId,
                senderId,
                senderName,
                caption,
                replyToId,
                scheduledAtMs,
                file,
                mimeType,
                mediaType,
                idempotencyKey,
            )
            when (result) {
                is ScheduleMessageResult.Success -> {
                    // This branch does not clear scheduleSendInFlight; onSuccess must do it, or
                    // further scheduling stays blocked.
                    onSuccess(result)
                }

                is ScheduleMessageResult.Error -> {
                    _uiState.value = _uiState.value.copy(
                        scheduleSendInFlight = false,
                        attachmentSendError = when (result.httpCode) {
                            413 -> ChatDetailNotice.ScheduleFileTooLarge
                            403 -> ChatDetailNotice.ScheduleNoAccess
                            400 -> ChatDetailNotice.SchedulePastTime
                            else -> ChatDetailNotice.ScheduleAttachmentFailed
                        },
                    )
                    logBase("iNow", "event=schedule_attachment_failed code=${result.httpCode}")
                }
            }
        } catch (e: Throwable) {
            _uiState.value = _uiState.value.copy(
                scheduleSendInFlight = false,
                attachmentSendError = ChatDetailNotice.NetworkError,
            )
            logBase("iNow", "event=schedule_attachment_exception err=${e.message}")
        }
    }

    /** Searches GIFs for [query]; without a repository the result is an empty page. */
    private suspend fun gifSearch(query: String, limit: Int): Result<GifPage> {
        val repo = chatRepository ?: return Result.success(GifPage())
        return repo.gifSearch(query, limit)
    }

    /** Loads trending GIFs; without a repository the result is an empty page. */
    private suspend fun gifTrending(limit: Int): Result<GifPage> {
        val repo = chatRepository ?: return Result.success(GifPage())
        return repo.gifTrending(limit)
    }

    /**
     * Sends [item] as an attachment to the current room. Does nothing without a context or when
     * the GIF has no full URL.
     */
    open fun sendGif(item: GifItem) {
        val ctx = appContext ?: return
        val roomId = _uiState.value.roomId
        // A GIF with a blank full URL is dropped before anything is logged.
        if (item.fullUrl.isBlank()) return
        logBase("iNow", "event=gif_send_start room_id=$roomId gif_id=${item.id}")
        viewModelScope.launch {
            sendGifFlow(ctx, item, roomId)
        }
    }

    /** Downloads [item] into the cache on the IO dispatcher. */
    internal suspend fun downloadGifToCache(ctx: Context, item: GifItem): File = withContext(Dispatchers.IO) {
        downloadGifBody(item, ctx)
    }

    /** Sends the bundled sticker at [assetPath] to the current room; blank paths are ignored. */
    open fun sendSticker(assetPath: String) {
        val ctx = appContext ?: return
        val roomId = _uiState.value.roomId
        if (assetPath.isBlank()) return
        logBase("iNow", "event=sticker_send_start room_id=$roomId asset=$assetPath")
        viewModelScope.launch { sendStickerFlow(ctx, assetPath, roomId) }
    }

    /** Copies the sticker asset at [assetPath] into the cache on the IO dispatcher. */
    internal suspend fun copyStickerAssetToCache(ctx: Context, assetPath: String): File = withContext(Dispatchers.IO) {
        copyStickerAssetBody(assetPath, ctx)
    }


    /**
     * Sends one composer entry as its own message with [caption]; [silent] sends it silently.
     */
    private fun sendAttachmentComposerSingle(entry: ComposerEntry, caption: String, roomId: String, silent: Boolean = false) {
        viewModelScope.launch {
            sendAttachmentComposerSingleFlow(entry, caption, roomId, silent)
        }
    }

    private fun sendAttachmentComposerGroup(
        entries: List<ComposerEntry>,
        caption: String,
        roomId: String,
    ) {
        // The reply target is captured before launching, so changing or clearing it during the
        // send does not affect this album.
        val replyTo = _uiState.value.replyingTo
        val replyToId = replyTo?.id
        logBase(
            "iNow",
            "event=album_send_started room_id=$roomId count=${entries.size} caption_length=${caption.length} reply_to_id=$replyToId",
        )
        viewModelScope.launch {
            sendAttachmentComposerGroupFlow(entries, roomId, caption, replyToId, replyTo)
        }
    }

    // -----------------------------------------------------------------------
    // Shared attachment send path
    // -----------------------------------------------------------------------

    open fun prepareAttachmentDraft(uri: Uri) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            prepareAttachmentDraftFlow(ctx, uri)
        }
    }

    open fun sendPreparedAttachment(caption: String, silent: Boolean = false) {
        // Does nothing until a draft has been prepared.
        val prepared = preparedAttachmentDraft ?: return
        val roomId = _uiState.value.roomId
        // Without a draft in the state, a fresh id with the draft- prefix is made, so each such
        // send gets a different local id.
        val draftLocalId = _uiState.value.attachmentDraft?.localId ?: "draft-${UUID.randomUUID()}"
        viewModelScope.launch {
            sendPreparedAttachmentFlow(prepared, caption, roomId, silent, draftLocalId)
        }
    }
}
