package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.OutboxOperation

/**
 * Shared chat-screen logic. Every dependency may be null; actions that need a missing one either
 * return early or fail through their catch path and are logged. Each catch calls ensureActive
 * first, so cancelling viewModelScope rethrows instead of being logged as an error.
 */
abstract class BaseChatDetailViewModel(
    internal val chatRepository: ChatRepository?,
    private val roomId: String,
    internal val messageWriter: MessageWriter?,
    internal val chatOutbox: ChatOutbox?,
) : ViewModel() {

    companion object

    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    /**
     * Ids removed here by applyDeletedMessageIds, alongside the same removal from the visible
     * list.
     */
    private val messageIds = mutableSetOf<String>()

    internal suspend fun enqueueSendToOutbox(
        roomId: String,
        clientId: String,
        content: String,
        replyToId: String?,
        entities: List<ru.selnenor.chat.core.model.MessageEntity>,
        silent: Boolean,
        reason: String,
    ) {
        // With no outbox the call returns quietly: the message is neither queued nor marked
        // failed.
        val outbox = chatOutbox ?: return
        val sendResult = runCatching {
            outbox.enqueue(
                OutboxOperation.SendMessage(
                    roomId = roomId,
                    clientId = clientId,
                    content = content,
                    replyToId = replyToId,
                    entities = entities.takeIf { it.isNotEmpty() },
                    silent = silent,
                ),
            )
        }
        if (sendResult.isSuccess) {
            // Only the first 8 characters of the client id are logged, here and in the other
            // failure logs.
            logBase("iNow", "event=outbox_send_enqueued room_id=$roomId client_id=${clientId.take(8)} reason=$reason")
            return
        }

        // The message could not be queued: mark it failed locally and show a notice.
        logBase("e", "event=outbox_send_enqueue_failed client_id=${clientId.take(8)} err=${sendResult.exceptionOrNull()?.message}")
        // Wrapped separately so a failing or missing writer still lets the in-memory status and
        // the notice below be updated.
        runCatching { messageWriter?.markSendFailed(clientId) }
        // Matches on clientId, which is the local message id, so only the optimistic row for this
        // send flips to "failed".
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages.map { message ->
                if (message.id == clientId) message.copy(status = "failed") else message
            },
            notice = ChatDetailNotice.MessageNotSent,
        )
    }

    open fun retryFailedMessage(messageId: String) {
        val state = _uiState.value
        // Retry applies only to a known message in "failed" state with non-blank content; anything
        // else is ignored.
        val message = state.messages.firstOrNull { it.id == messageId } ?: return
        if (message.status != "failed") return
        if (message.content.isBlank()) return
        val currentOutbox = chatOutbox
        if (currentOutbox == null) {
            logBase("w", "event=failed_msg_retry_no_outbox client_id=${messageId.take(8)}")
            return
        }

        // Room id is read before launching, so a later state change does not redirect the retry.
        val currentRoomId = state.roomId
        viewModelScope.launch {
            try {
                // Any queued operation under this id is removed first, then the send is queued
                // again with the same id as clientId, so the local row still matches.
                currentOutbox.deleteOperation(messageId)
                enqueueSendToOutbox(
                    roomId = currentRoomId,
                    clientId = messageId,
                    content = message.content,
                    replyToId = message.replyToId,
                    entities = message.entities,
                    silent = message.isSilent,
                    reason = "manual_retry",
                )
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=failed_msg_retry_start roomId=$currentRoomId msgId=$messageId err=${e.message}")
            }
        }
    }

    open fun deleteFailedMessage(messageId: String) {
        val message = _uiState.value.messages.firstOrNull { it.id == messageId } ?: return
        if (message.status != "failed") return
        viewModelScope.launch {
            // Dismiss failure is only logged; the outbox entry and the visible row are still
            // removed below.
            try {
                messageWriter?.dismissFailedSend(messageId)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("w", "event=failed_msg_dismiss_failed client_id=${messageId.take(8)} err=${e.message}")
            }
            chatOutbox?.deleteOperation(messageId)
            _uiState.update { state ->
                state.copy(messages = state.messages.filterNot { it.id == messageId })
            }
            logBase("i", "event=failed_msg_deleted client_id=${messageId.take(8)}")
        }
    }

    open fun deleteMessage(messageId: String, deleteForAll: Boolean) {
        viewModelScope.launch {
            try {
                // A missing writer becomes an exception so it reaches the catch and shows the
                // delete-failed notice.
                messageWriter?.deleteMessage(roomId, messageId, deleteForAll)
                    ?: error("message writer unavailable")
                // The list is trimmed only after the writer succeeds; deletion is not optimistic.
                applyDeletedMessageIds(listOf(messageId))
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=delete_message_failed roomId=$roomId msgId=$messageId all=$deleteForAll err=${e.message}")
                _uiState.update { it.copy(notice = ChatDetailNotice.MessageDeleteFailed) }
            }
        }
    }

    open fun deleteSelectedMessages(deleteForAll: Boolean) {
        val state = _uiState.value
        if (state.selectedMessageIds.isEmpty()) return
        viewModelScope.launch {
            // Ids come from the state captured when the action was called, not from selection
            // changes made while the launch runs.
            val ids = state.selectedMessageIds.toList()
            try {
                messageWriter?.deleteMessages(roomId, ids, deleteForAll)
                    ?: error("message writer unavailable")
                applyDeletedMessageIds(ids)
                _uiState.update {
                    it.copy(
                        selectedMessageIds = emptySet(),
                        deleteDialogMessageIds = emptySet(),
                        notice = ChatDetailNotice.SelectedMessagesDeleted(ids.size),
                    )
                }
                logBase("i", "event=delete_messages_success count=${ids.size} all=$deleteForAll")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=delete_messages_failed roomId=$roomId count=${ids.size} all=$deleteForAll err=${e.message}")
                // Selection and the dialog are cleared on failure too, but no notice is set.
                _uiState.update {
                    it.copy(selectedMessageIds = emptySet(), deleteDialogMessageIds = emptySet())
                }
            }
        }
    }

    protected fun applyDeletedMessageIds(messageIdsToDelete: List<String>) {
        // Both the id set and the visible list lose the ids; the set is built so removeAll does
        // set lookups.
        messageIds.removeAll(messageIdsToDelete.toSet())
        val remaining = _uiState.value.messages.filterNot { it.id in messageIdsToDelete }
        _uiState.value = _uiState.value.copy(messages = remaining)
        logBase("i", "event=deleted_messages_applied count=${messageIdsToDelete.size}")
    }

    open fun addReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                messageWriter?.addReaction(roomId, messageId, emoji)
                    ?: error("message writer unavailable")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                val isPermissionError = isPermissionReaction(e)
                logBase("e", "event=add_reaction_error msgId=$messageId emoji=$emoji errType=${e::class.simpleName} permission=$isPermissionError err=${e.message}")
                // The upsell is shown only for a permission error on an emoji from
                // CHAT_PREMIUM_REACTION_EMOJIS; other failures are just logged.
                if (isPermissionError && emoji in CHAT_PREMIUM_REACTION_EMOJIS) {
                    _uiState.update { state -> state.copy(reactionUpsellMessageId = messageId) }
                }
            }
        }
    }

    open fun removeReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                messageWriter?.removeReaction(roomId, messageId, emoji)
                    ?: error("message writer unavailable")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=remove_reaction_error msgId=$messageId emoji=$emoji err=${e.message}")
            }
        }
    }

    fun consumeReactionUpsell() {
        // Clearing the id after the upsell is handled keeps it from being shown again for the same
        // state.
        _uiState.value = _uiState.value.copy(reactionUpsellMessageId = null)
    }

    open fun createPoll(question: String, options: List<String>, allowsMultiple: Boolean) {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId ?: return
        viewModelScope.launch {
            try {
                repository.createPoll(currentRoomId, question, options, allowsMultiple)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=create_poll_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun votePoll(messageId: String, pollId: String, optionIds: List<String>) {
        // A vote with no options is dropped before reaching the repository.
        if (optionIds.isEmpty()) return
        val repository = chatRepository ?: return
        viewModelScope.launch {
            try {
                repository.votePoll(pollId, optionIds)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=poll_react_failed msgId=$messageId pollId=$pollId err=${e.message}")
            }
        }
    }

    open fun createChecklist(title: String, items: List<String>) {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId ?: return
        viewModelScope.launch {
            try {
                repository.createChecklist(currentRoomId, title, items)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=create_checklist_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun createLocation(latitude: Double, longitude: Double, title: String, snapshot: File) {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId ?: return
        viewModelScope.launch {
            try {
                repository.createLocation(currentRoomId, latitude, longitude, title, snapshot)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=create_location_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun toggleChecklistItem(messageId: String, checklistId: String, itemId: String, checked: Boolean) {
        val repository = chatRepository ?: return
        val currentUserId = _uiState.value.currentUserId
        viewModelScope.launch {
            try {
                repository.toggleChecklistItem(checklistId, itemId, checked)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=checklist_toggle_failed msgId=$messageId clId=$checklistId itemId=$itemId user=$currentUserId err=${e.message}")
            }
        }
    }

    open fun acceptRoom() {
        val repository = chatRepository ?: return
        // Falls back to the constructor room id when the state has none yet.
        val currentRoomId = _uiState.value.roomId.ifEmpty { roomId }
        viewModelScope.launch {
            try {
                repository.acceptRequest(currentRoomId)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=accept_request_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun declineRoom() {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId.ifEmpty { roomId }
        viewModelScope.launch {
            try {
                repository.declineRequest(currentRoomId)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=decline_request_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun loadMessages() {
        // Taken before launch, so elapsed_ms on the first emission measures the wait until
        // messages first arrive.
        val started = System.currentTimeMillis()
        viewModelScope.launch {
            try {
                val repository = messageWriter ?: error("message writer unavailable")
                repository.messages(roomId).collect { messages ->
                    val elapsed = System.currentTimeMillis() - started
                    logBase("i", "event=messages_received roomId=$roomId count=${messages.size} elapsed_ms=$elapsed")

                    // Each emission replaces the whole list; loading ends on the first emission,
                    // or in the catch if the flow fails.
                    _uiState.update { state ->
                        state.copy(messages = messages, isLoading = false)
                    }
                }
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=messages_flow_crash type=${e::class.simpleName} err=${e.message}")
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    open fun loadMoreMessages() {
        val messages = _uiState.value.messages
        val hasMore = _uiState.value.hasMore
        // Paging needs at least one loaded message and hasMore set; otherwise only a skip is
        // logged.
        if (messages.isEmpty() || !hasMore) {
            logBase("i", "event=load_more_skipped messages=${messages.size} has_more=$hasMore")
            return
        }
        logBase("i", "event=load_more_start messages=${messages.size}")
        viewModelScope.launch {
            try {
                val repository = chatRepository ?: error("chat repository unavailable")
                repository.loadMoreMessages(roomId)
                _uiState.update { state ->
                    state.copy(
                        hasMore = repository.hasMore.value,
                        isLoadingMore = false,
                    )
                }
                logBase("i", "event=load_more_complete")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=load_more_failed type=${e::class.simpleName} err=${e.message}")
                _uiState.update { it.copy(isLoadingMore = false) }
            }
        }
    }

}
