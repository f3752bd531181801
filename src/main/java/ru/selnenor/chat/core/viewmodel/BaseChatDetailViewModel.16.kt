package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository
import ru.selnenor.chat.core.util.ChatMessageUtils

abstract class BaseChatDetailViewModel(
    private val scheduledMessageRepository: ScheduledMessageRepository?
) : ViewModel() {

    /** When the peer hides read receipts, own messages never show as read. */
    @Volatile
    private var readReceiptsHiddenByPeer: Boolean = false

    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    /** Ids of the messages currently held in the UI state. */
    private val messageIds = mutableSetOf<String>()

    protected open fun mergeFlowIntoMessages(flowMessages: List<Message>) {
        val current = _uiState.value.messages
        if (flowMessages.isEmpty()) {
            // Returning early avoids writing the state and notifying when nothing is shown.
            if (current.isEmpty()) return
            messageIds.clear()
            _uiState.value = _uiState.value.copy(messages = emptyList())
            onFlowMerged(addedCount = 0, updatedCount = 0, hydrate = false)
            return
        }
        val flowDesc = flowMessages.asReversed()
        // Nothing shown yet: the flow becomes the whole list.
        if (current.isEmpty()) {
            messageIds.clear()
            for (m in flowDesc) messageIds.add(m.id)
            val withReplies = ChatMessageUtils.hydrateReplyPreviews(flowDesc)
            _uiState.value = _uiState.value.copy(
                messages = ChatMessageUtils.calculateReplyCounts(withReplies),
                isLoading = false
            )
            onFlowMerged(addedCount = flowDesc.size, updatedCount = 0, hydrate = true)
            return
        }
        // Flow rows by server id, and by client id for rows that were sent under a temporary id.
        val flowById = flowDesc.associateBy { it.id }
        val flowByClientId = HashMap<String, Message>()
        for (msg in flowDesc) {
            val cid = msg.clientId
            // A client id equal to the server id needs no swap, so it is left out of this map.
            if (cid != null && cid != msg.id) {
                flowByClientId[cid] = msg
            }
        }
        val merged = ArrayList<Message>(current.size)
        var preservedCount = 0
        var swapCount = 0
        var statusTransitions = 0
        for (existing in current) {
            var resolved: Message? = existing
            var fromFlow = flowById[existing.id]
            if (fromFlow == null) {
                val promoted = flowByClientId[existing.id]
                if (promoted != null) {
                    if (messageIds.contains(promoted.id)) {
                        // The server row is already listed, so the temporary row is dropped.
                        messageIds.remove(existing.id)
                        swapCount++
                        resolved = null
                    } else {
                        // The temporary row is replaced by the server row.
                        messageIds.remove(existing.id)
                        messageIds.add(promoted.id)
                        swapCount++
                        fromFlow = promoted
                    }
                }
            }
            if (fromFlow != null) {
                val preserved = preserveUiEnrichment(existing, fromFlow)
                if (preserved != existing) preservedCount++
                if (existing.status != preserved.status) statusTransitions++
                resolved = preserved
            }
            // Existing rows missing from the flow are kept, not removed; only the empty-flow
            // branch clears the list.
            if (resolved != null) {
                merged += resolved
            }
        }
        // Depends on messageIds matching the merged list, including the ids swapped in above.
        val remainingFlow = flowDesc.filter { it.id !in messageIds }
        // With no new, changed or swapped rows the state is not written at all.
        if (remainingFlow.isNotEmpty() || preservedCount > 0 || swapCount > 0) {
            if (swapCount > 0) {
                logBase("iNow", "event=outbox_pending_swap count=$swapCount")
            }
            if (statusTransitions > 0) {
                onFlowStatusChanges(statusTransitions)
            }
            // For example, rows with seq 5, 0 and 3 end up as 3, 5, then the seq-0 row.
            for (m in remainingFlow) messageIds.add(m.id)
            // New flow rows are added and the list is ordered by seq (rows without seq last), then creation time.
            val merged2 = if (remainingFlow.isEmpty()) merged else (merged + remainingFlow).sortedWith(
                compareBy<Message>({ if (it.seq == 0L) Long.MAX_VALUE else it.seq }, { it.createdAt })
            )
            val hydrated = ChatMessageUtils.hydrateReplyPreviews(merged2)
            _uiState.value = _uiState.value.copy(messages = hydrated)
            // When rows were only updated, listeners are told only if more than three changed;
            // swaps alone never notify.
            if (remainingFlow.isNotEmpty() || preservedCount > 3) {
                onFlowMerged(addedCount = remainingFlow.size, updatedCount = preservedCount, hydrate = false)
            }
        }
    }

    /**
     * Takes the flow version of a message, but keeps media fields, the reply preview and reactions
     * from the existing row where the flow lacks them, and ranks the status with
     * [monotonicallyHigherStatus].
     */
    private fun preserveUiEnrichment(existing: Message, fromFlow: Message): Message {
        val mergedStatus = monotonicallyHigherStatus(existing.status, fromFlow.status)
        // Only the current user's own messages drop from "read" to "delivered"; the peer's
        // messages keep their status.
        val statusFinal: String = if (readReceiptsHiddenByPeer && mergedStatus == "read") {
            if (fromFlow.senderId == _uiState.value.currentUserId) {
                "delivered"
            } else {
                mergedStatus
            }
        } else {
            mergedStatus
        }
        val mergedReply = when {
            fromFlow.replyTo != null -> {
                val flowReply = fromFlow.replyTo
                val existingReply = existing.replyTo
                // A flow reply with the same id but no sender name and empty content is a bare
                // reference, so the existing filled preview is kept.
                if (existingReply != null && existingReply.messageId == flowReply!!.messageId &&
                    flowReply.senderName.isNullOrEmpty() && flowReply.content.isEmpty()
                ) {
                    existingReply
                } else {
                    flowReply
                }
            }
            else -> existing.replyTo
        }
        val mergedReactions = fromFlow.reactions ?: existing.reactions
        val base = fromFlow
        // A media file size of zero or less counts as missing, so the existing size is kept.
        val finalFlowMessage = base.copy(
            mediaUrl = base.mediaUrl ?: existing.mediaUrl,
            mediaType = base.mediaType ?: existing.mediaType,
            mediaFileName = base.mediaFileName ?: existing.mediaFileName,
            mediaMimeType = base.mediaMimeType ?: existing.mediaMimeType,
            mediaFileSize = if (base.mediaFileSize > 0) base.mediaFileSize else existing.mediaFileSize,
            mediaWidth = base.mediaWidth ?: existing.mediaWidth,
            mediaHeight = base.mediaHeight ?: existing.mediaHeight,
            mediaBlurHash = base.mediaBlurHash ?: existing.mediaBlurHash,
            mediaThumbUrl = base.mediaThumbUrl ?: existing.mediaThumbUrl,
            status = statusFinal,
            replyTo = mergedReply,
            reactions = mergedReactions,
            reactionViewedByMe = base.reactionViewedByMe
        )
        return finalFlowMessage
    }

    /**
     * Returns the higher ranked of two delivery statuses. An existing failed status is kept,
     * and a failed status from the flow replaces the existing one.
     */
    private fun monotonicallyHigherStatus(existing: String, fromFlow: String): String {
        val a = statusRank(existing)
        val b = statusRank(fromFlow)
        return when {
            // A failed existing row stays failed even if the flow reports a later status, and this
            // check runs first, so it also wins over a failed flow row.
            a < 0 -> existing
            b < 0 -> fromFlow
            a >= b -> existing
            else -> fromFlow
        }
    }

    /**
     * Unknown strings rank as "sent", so "delivered" (2) is kept over an unknown flow status (1),
     * and "sending" (0) is replaced by it.
     */
    private fun statusRank(s: String): Int =
        when (s.lowercase()) {
            "sending" -> 0
            "sent" -> 1
            "delivered" -> 2
            "read" -> 3
            "failed" -> -1
            else -> 1
        }

    /**
     * Schedules the trimmed composer text for [scheduledAtMs]. Does nothing without a scheduled
     * message repository or while a schedule request is in flight; empty text sets a notice.
     */
    fun scheduleCurrentDraft(scheduledAtMs: Long) {
        val repo = scheduledMessageRepository ?: return
        val state = _uiState.value
        val content = state.messageText.trim()
        if (content.isEmpty()) {
            _uiState.value = state.copy(scheduleError = ChatDetailNotice.ScheduleTextEmpty)
            return
        }
        // Checked after the empty-text notice, so empty text still shows a notice while a request
        // is pending.
        if (state.scheduleSendInFlight) return

        // Set before launching so a second call is ignored until this request ends.
        _uiState.value = state.copy(scheduleSendInFlight = true)
        val currentUserId = state.currentUserId
        val selfMember = state.members.firstOrNull { it.userId == currentUserId }
        // An empty name is sent when the current user is not among the members.
        val senderName = selfMember?.name ?: ""
        val replyToId = state.replyingTo?.id

        viewModelScope.launch {
            try {
                repo.scheduleMessage(
                    content = content,
                    senderId = currentUserId,
                    senderName = senderName,
                    replyToId = replyToId,
                    scheduledAtMs = scheduledAtMs
                )
                // Text and reply target are cleared only after a successful schedule.
                _uiState.value = _uiState.value.copy(
                    messageText = "",
                    replyingTo = null,
                    scheduleSendInFlight = false
                )
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of being treated as
                // a failure.
                throw e
            } catch (e: Exception) {
                // On failure the draft and reply target stay in place so the user can retry.
                _uiState.value = _uiState.value.copy(scheduleSendInFlight = false)
            }
        }
    }

    fun openScheduledSheet() {
        _uiState.value = _uiState.value.copy(showScheduledSheet = true)
    }

    fun dismissScheduledSheet() {
        _uiState.value = _uiState.value.copy(showScheduledSheet = false)
    }

    fun openSendOptionsSheet() {
        _uiState.value = _uiState.value.copy(showSendOptionsSheet = true)
    }

    fun dismissSendOptionsSheet() {
        _uiState.value = _uiState.value.copy(showSendOptionsSheet = false)
    }

    fun consumeScheduleError() {
        // Skips the state write when no notice is pending.
        if (_uiState.value.scheduleError != null) {
            _uiState.value = _uiState.value.copy(scheduleError = null)
        }
    }

}
