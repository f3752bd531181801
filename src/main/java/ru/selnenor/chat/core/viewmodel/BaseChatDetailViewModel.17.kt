package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

abstract class BaseChatDetailViewModel(
    protected val chatRepository: ChatRepository?,
    private val scheduledMessageRepository: ScheduledMessageRepository?,
) : ViewModel() {

    /**
     * Every update here replaces the whole state with a copy of the current value, so each field
     * change keeps all the others.
     */
    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    private val messageIds = mutableSetOf<String>()

    // ── Scheduled messages ──────────────────────────────────────────────────

    /** Cancels scheduled message [id]. No-op without a scheduled-message repository. */
    fun cancelScheduledMessage(id: String) {
        // The repository is read before launching, so a null repository returns without starting a
        // coroutine.
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.cancel(id)
        }
    }

    /** Sends scheduled message [id] immediately. No-op without a scheduled-message repository. */
    fun sendScheduledNow(id: String) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.sendNow(id)
        }
    }

    /**
     * Reschedules scheduled message [id] to fire at [newScheduledAtMs].
     * No-op without a scheduled-message repository.
     */
    fun rescheduleScheduledMessage(id: String, newScheduledAtMs: Long) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.reschedule(id, newScheduledAtMs)
        }
    }

    /**
     * Replaces the content of scheduled message [id] with [newContent].
     * No-op without a scheduled-message repository.
     */
    fun editScheduledMessageContent(id: String, newContent: String) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.editContent(id, newContent)
        }
    }

    // ── Translation ─────────────────────────────────────────────────────────

    /**
     * Translates [message] into [targetLang] and stores the result in
     * [BaseChatDetailUiState.translatedTexts] so the bubble can reveal it.
     *
     * On [PremiumRequiredException] the upsell is surfaced via
     * [BaseChatDetailUiState.translateUpsell] instead of an error; any other
     * failure sets [BaseChatDetailUiState.error].
     */
    fun translateMessage(message: Message, targetLang: String = "ru") {
        val messageId = message.id
        // Without a chat repository nothing is launched and no error is set, so the call has no
        // visible effect.
        val repository = chatRepository ?: return
        viewModelScope.launch {
            runCatching { repository.translate(messageId, targetLang) }
                .onSuccess { translated ->
                    // Drop the result if the message was deleted while the
                    // request was in flight.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onSuccess
                    // The existence check and this update both read the state as it is when the
                    // request completes, not when it started. A success also clears any pending
                    // translate upsell.
                    _uiState.value = current.copy(
                        translatedTexts = current.translatedTexts + (messageId to translated.text),
                        // Re-translating brings the text back into view even if
                        // a prior "Hide translation" had collapsed it.
                        hiddenTranslationIds = current.hiddenTranslationIds - messageId,
                        translateUpsell = null,
                    )
                }
                .onFailure { error ->
                    // Premium required: show the upsell instead of an error.
                    if (error is PremiumRequiredException) {
                        // The premium check runs before the deleted-message check, so the upsell
                        // appears even if the message disappeared while the request was in flight.
                        _uiState.value = _uiState.value.copy(
                            translateUpsell = TranslateUpsell(
                                reason = error.reason ?: "",
                                requiredPlan = error.requiredPlan ?: "",
                            ),
                        )
                        return@onFailure
                    }

                    // A failure for a message deleted meanwhile is swallowed.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onFailure

                    // An empty model response is ignored silently.
                    if (error.cause is EmptyGeminiResponseException) {
                        return@onFailure
                    }

                    _uiState.value = _uiState.value.copy(
                        error = error.message ?: "Ошибка перевода",
                    )
                }
        }
    }

    /** Clears the translate-upsell sheet state after the user dismisses it. */
    fun consumeTranslateUpsell() {
        _uiState.value = _uiState.value.copy(translateUpsell = null)
    }

    /**
     * Marks [messageId]'s translation as hidden in the UI: [translatedTexts]
     * keeps the stored translation, but [BaseChatDetailUiState.hiddenTranslationIds]
     * gains the id so the bubble renders the original.
     */
    fun hideTranslation(messageId: String) {
        // The stored translation stays in translatedTexts, so showTranslation can reveal it again
        // without another request.
        val state = _uiState.value
        _uiState.value = state.copy(
            hiddenTranslationIds = state.hiddenTranslationIds + messageId,
        )
    }

    /**
     * Shows a message's translation again by removing [messageId] from
     * [BaseChatDetailUiState.hiddenTranslationIds]. Counterpart of
     * [hideTranslation].
     */
    fun showTranslation(messageId: String) {
        // Removing an id that is not in the set leaves the set unchanged.
        val state = _uiState.value
        _uiState.value = state.copy(
            hiddenTranslationIds = state.hiddenTranslationIds - messageId,
        )
    }

    // ── Audio transcribe ────────────────────────────────────────────────────

    /**
     * Transcribes voice [message] to text and stores the result in
     * [BaseChatDetailUiState.transcribedTexts] so the bubble can render it
     * inline under the audio controls.
     */
    fun transcribeVoiceMessage(message: Message) {
        val messageId = message.id
        val repository = chatRepository ?: return
        viewModelScope.launch {
            runCatching { repository.transcribe(messageId) }
                .onSuccess { transcribed ->
                    // Drop the transcript if the message was deleted while the
                    // request was in flight.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onSuccess
                    // A success clears any pending transcribe upsell so the sheet does not
                    // reappear after a retry succeeds.
                    _uiState.value = current.copy(
                        transcribedTexts = current.transcribedTexts + (messageId to transcribed.text),
                        transcribeUpsell = null,
                    )
                }
                .onFailure { error ->
                    // Premium required: show the upsell instead of an error.
                    if (error is PremiumRequiredException) {
                        // As with translation, the upsell is shown whether or not the message
                        // still exists. Only the generic error below is gated on existence.
                        _uiState.value = _uiState.value.copy(
                            transcribeUpsell = TranscribeUpsell(
                                reason = error.reason ?: "",
                                requiredPlan = error.requiredPlan ?: "",
                            ),
                        )
                        return@onFailure
                    }

                    // A failure for a message deleted meanwhile is swallowed.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onFailure

                    _uiState.value = current.copy(
                        error = error.message ?: "Ошибка распознавания речи",
                    )
                }
        }
    }

    /** Clears the transcribe-upsell sheet state after the user dismisses it. */
    fun consumeTranscribeUpsell() {
        _uiState.value = _uiState.value.copy(transcribeUpsell = null)
    }

    /**
     * Updates the room's allowed reactions on the server and caches the
     * returned reactions menu in [BaseChatDetailUiState.roomReactionsEnabled].
     *
     * On failure, [BaseChatDetailUiState.error] is set.
     */
    fun updateRoomAllowedReactions(
        allowed: List<String>?,
    ) {
        // Without a room id or repository, no request is made and no error is reported.
        val roomId = _uiState.value.roomId ?: return
        val repository = chatRepository ?: return
        viewModelScope.launch {
            runCatching {
                // Only the second component of the result, the reactions menu, is used. A success
                // also clears any earlier error.
                repository.updateRoomSettings(
                    roomId = roomId,
                    allowedReactions = allowed,
                )
            }.onSuccess { (_, newReactions) ->
                _uiState.value = _uiState.value.copy(
                    roomReactionsEnabled = newReactions,
                    error = null,
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    error = it.message ?: "Не удалось обновить реакции",
                )
            }
        }
    }

    /** Marks the reactions on [messageIds] as viewed on the server. */
    fun markReactionViewsForMessages(messageIds: List<String>) {
        viewModelScope.launch {
            // An empty list returns before any room or repository lookup, so no request is sent.
            if (messageIds.isEmpty()) return@launch
            val roomId = _uiState.value.roomId ?: return@launch
            val repository = chatRepository ?: return@launch
            // Fire-and-forget: a failed mark is retried on a later render.
            runCatching {
                // The result is discarded, so a failure leaves the state untouched and sets no
                // error.
                repository.markReactionViews(
                    roomId = roomId,
                    messageIds = messageIds,
                )
            }
        }
    }

    protected abstract suspend fun getAccessToken(): String?

    protected abstract fun getBaseUrl(): String

    /**
     * Returning null by default means no device id is supplied unless a subclass provides one.
     */
    protected open suspend fun getDeviceId(): String? = null

    open suspend fun gifSearch(query: String, pos: Int): Result<GifPage> {
        // An unconfigured GIF source yields a failed Result rather than throwing. getOrThrow
        // inside runCatching turns a backend failure back into a failed Result, so callers only
        // ever see a Result.
        val gifConfig = gifConfig ?: return Result.failure(IllegalStateException("GIF not configured"))
        return runCatching {
            gifBackend.searchGifs(gifConfig.baseUrl, query, pos).getOrThrow()
        }
    }

    /**
     * Same contract as gifSearch: a missing config and a backend failure both come back as a
     * failed Result.
     */
    open suspend fun gifTrending(pos: Int): Result<GifPage> {
        val gifConfig = gifConfig ?: return Result.failure(IllegalStateException("GIF not configured"))
        return runCatching {
            gifBackend.trendingGifs(gifConfig.baseUrl, pos).getOrThrow()
        }
    }

    protected open fun onFirstRestComplete(elapsedMsAtDone: Long) {}

    protected open fun onFlowEmission(size: Int) {}

    protected open fun onFlowMerged(addedCount: Int, updatedCount: Int, hydrate: Boolean) {}

    protected open fun onFlowStatusChanges(count: Int) {}

    protected open fun onInitialMessagesLoaded() {}

    protected abstract suspend fun onNewToken(token: String)

    fun onRoundVideoVisible(messageId: String?) {}

    protected open fun onSubscribeCompleted() {}

    protected open fun onSubscribeFailed(t: Throwable) {}

    protected open fun onSubscribeSkipped(reason: String) {}

    protected open fun onSubscribeStarted(roomId: String, limit: Int) {}

    protected open fun onUnreadAnchorResolved(
        firstUnreadMessageId: String?,
        lastReadAtOpen: String?,
        firstEmissionSize: Int,
    ) {}

    protected open fun onUnreadAnchorSnapshot(lastReadAtOpen: String?) {}

    protected open suspend fun onWebSocketMessage(text: String) {}

    protected open fun onWsMessageMedia(msg: Message, isNewMessage: Boolean) {}

    /**
     * The default returns null, meaning no recent-reactions list is produced.
     */
    protected open fun recordRecentReaction(emoji: String): List<String>? = null

    /**
     * The default returns null, meaning no playback uri is resolved for round video.
     */
    protected open fun resolveRoundPlaybackUri(message: Message): String? = null

    companion object

    /**
     * Holds three pending results for one media item, the preview, the file and the blur hash,
     * alongside its metadata. The blur hash may complete with null.
     */
    private class ComposerEntry(
        val metadata: ChatMediaMetadata,
        previewDeferred: Deferred<File>,
        fileDeferred: Deferred<File>,
        blurHashDeferred: Deferred<String?>,
    ) {
        val previewDeferred: Deferred<File> = previewDeferred
        val fileDeferred: Deferred<File> = fileDeferred
        val blurHashDeferred: Deferred<String?> = blurHashDeferred
    }

    /**
     * A snapshot of the first screen of messages, carrying the unread anchor and the scroll
     * position to restore with it.
     */
    private data class WarmInitialState(
        val messages: List<Message>,
        val firstUnreadMessageId: String?,
        val unreadCount: Int,
        val initialScrollIndex: Int,
        val initialScrollOffset: Int,
        val myAcceptState: String? = null,
    )
}
