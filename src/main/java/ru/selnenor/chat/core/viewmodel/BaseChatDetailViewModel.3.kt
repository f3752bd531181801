package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.DeleteMessagesResponse
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.PinnedMessage
import ru.selnenor.chat.core.model.UploadProgressEvent
import ru.selnenor.chat.core.model.WSChecklistItemPayload
import ru.selnenor.chat.core.model.WSMessageStatusPayload
import ru.selnenor.chat.core.model.WSPollVotePayload
import ru.selnenor.chat.core.model.WSPresencePayload
import ru.selnenor.chat.core.model.WSReactionPayload
import ru.selnenor.chat.core.model.WSReactionViewPayload
import ru.selnenor.chat.core.model.WSTypingPayload
import ru.selnenor.chat.core.util.ChatMessageUtils

/**
 * Base class for the chat detail screens.
 *
 * Handles incoming WebSocket events: new, edited and deleted messages, delivery statuses,
 * presence, typing, reactions, polls, checklists, pins, member changes and group calls.
 */
abstract class BaseChatDetailViewModel(val roomId: String) : ViewModel() {

    private val _uiState: MutableStateFlow<BaseChatDetailUiState> = MutableStateFlow(BaseChatDetailUiState(roomId = roomId))
    private val gson = Gson()
    /**
     * Ids of messages already seen. Decides whether a frame is new or an update, and is cleared
     * when the room is cleared.
     */
    protected val messageIds: MutableSet<String> = mutableSetOf()

    /** True while the ChatDetail screen is on screen — used to skip `markRoomAsRead` for incoming
     *  WebSocket messages if the user isn't actually looking at the chat right now. */
    @Volatile private var screenVisible = false

    // WebSocket message handling
    protected open suspend fun onWebSocketMessage(json: String) {
        // Any parse or field error drops the whole frame after logging. Errors inside the launched
        // coroutines are not caught here.
        try {
            // A blank frame parses to null and is ignored.
            val root = gson.fromJson(json, JsonObject::class.java) ?: return
            val type = root.get("type")?.asString ?: return

            logBase("i", "event=chat_ws_raw type=$type")

            // The type is logged even for frames that are then ignored for lacking a payload.
            if (!root.has("payload")) return

            val payload = root.get("payload")
            // Read once. Every branch compares its room id against this value.
            val currentRoomId = _uiState.value.roomId

            when (type) {
                "message" -> {
                    val wsMessage = gson.fromJson(payload, Message::class.java) ?: return

                    // Frames for other rooms are dropped before any pending or overlay
                    // reconciliation.
                    if (wsMessage.roomId != currentRoomId) return

                    // If the frame carries a client_id, reconcile it with the local pending
                    // attachments and the incoming-upload overlays.
                    val echoClientId = wsMessage.clientId?.takeIf { it.isNotBlank() }
                    if (echoClientId != null) {
                        // The local id of our own pending attachment is "pending-" followed by the
                        // client id. Progress entries use the same key.
                        val pendingId = "pending-${echoClientId}"

                        // Our own upload is still running: skip this frame and let the send
                        // path reconcile the message.
                        if (_uiState.value.pendingAttachments.any { it.localId == pendingId }) {
                            val progress = _uiState.value.mediaUploadProgress[pendingId]
                            // A missing progress entry counts as unfinished. The frame is dropped
                            // before its id enters messageIds, so a later echo at 100 is still
                            // treated as new.
                            if (progress == null || progress < 100) {
                                logBase("i", "event=chat_ws_own_stream_frame_skipped client_id=${echoClientId.take(8)} pct=${progress ?: -1}")
                                return
                            }
                        }

                        // The server has the message: mark a running incoming-upload overlay as
                        // backed by a real message, or drop a stale overlay.
                        val existingInc = _uiState.value.incomingUploads[echoClientId]
                        // An overlay still in progress stays visible but is flagged as backed by a
                        // message. A finished or already flagged overlay is removed.
                        if (existingInc != null && existingInc.status == "in_progress" && !existingInc.hasRealMessage) {
                            val promoted = existingInc.copy(hasRealMessage = true)
                            val updatedInc = _uiState.value.incomingUploads + (echoClientId to promoted)
                            _uiState.value = _uiState.value.copy(incomingUploads = updatedInc)
                            logBase("i", "event=incoming_upload_overlay_promoted client_id=${echoClientId.take(8)} pct=${existingInc.percent}")
                        } else if (existingInc != null) {
                            removeIncomingUpload(echoClientId)
                        }

                        // The upload has finished: drop the pending attachment and its progress
                        // entry so the message isn't shown twice.
                        if (_uiState.value.pendingAttachments.any { it.localId == pendingId }) {
                            val updatedAtts = _uiState.value.pendingAttachments.filter { it.localId != pendingId }
                            _uiState.value = _uiState.value.copy(pendingAttachments = updatedAtts)
                            clearUploadProgress(pendingId)
                            logBase("i", "event=chat_ws_dropped_pending_attachment client_id=${echoClientId.take(8)} server_id=${wsMessage.id.take(8)}")
                        }
                    }

                    // Newness is decided by messageIds, not by the message list. The id is
                    // recorded before the list is rebuilt.
                    val isNewMessage = !messageIds.contains(wsMessage.id)
                    if (isNewMessage) {
                        messageIds.add(wsMessage.id)
                    }

                    // Fill in a missing reply sender name or content from the quoted message
                    // if it is already in the list.
                    val incomingMessage = if (wsMessage.replyTo != null &&
                        (wsMessage.replyTo.senderName == null || wsMessage.replyTo.content.isEmpty())) {
                        val ref = wsMessage.replyTo
                        val original = _uiState.value.messages.firstOrNull { it.id == ref.messageId }
                        if (original != null) {
                            wsMessage.copy(
                                replyTo = ref.copy(
                                    senderName = ref.senderName ?: original.senderName,
                                    content = ref.content.ifEmpty { original.content },
                                ),
                            )
                        } else wsMessage
                    } else wsMessage

                    // A repeated frame without reply_to keeps the reply info already in the list.
                    val mergedMessage = if (!isNewMessage && incomingMessage.replyTo == null) {
                        val existing = _uiState.value.messages.firstOrNull { it.id == incomingMessage.id }
                        if (existing?.replyTo != null) {
                            incomingMessage.copy(replyTo = existing.replyTo)
                        } else incomingMessage
                    } else incomingMessage

                    // The echo of our own new message replaces the optimistic "sending" copy
                    // with the same content.
                    val currentUserId = _uiState.value.currentUserId
                    // Matches by sender, "sending" status and identical content only. If two
                    // identical optimistic copies are pending, only the first one in the list is
                    // replaced by this echo.
                    val ownMatchingPending = if (
                        !currentUserId.isNullOrBlank() &&
                        mergedMessage.senderId == currentUserId &&
                        isNewMessage
                    ) {
                        _uiState.value.messages.firstOrNull { pending ->
                            pending.status == "sending" &&
                                pending.senderId == currentUserId &&
                                pending.content == mergedMessage.content &&
                                pending.id != mergedMessage.id
                        }
                    } else null

                    val droppedPendingId = ownMatchingPending?.id
                    droppedPendingId?.let {
                        // The optimistic id leaves the known set, so a later frame carrying that
                        // id would count as new again.
                        messageIds.remove(it)
                        logBase("i", "event=chat_ws_dropped_pending pending_id=${it.take(8)} server_id=${mergedMessage.id.take(8)}")
                    }

                    val updatedMessages = if (isNewMessage) {
                        val withoutPending = if (droppedPendingId != null) {
                            _uiState.value.messages.filter { it.id != droppedPendingId }
                        } else {
                            _uiState.value.messages
                        }
                        // New messages are appended, so the list stays in arrival order.
                        withoutPending + mergedMessage
                    } else {
                        // A repeated frame replaces the message in place. If the id is known but
                        // absent from the list, nothing is added.
                        _uiState.value.messages.map {
                            if (it.id == mergedMessage.id) mergedMessage else it
                        }
                    }

                    // Runs only for new messages, so a repeated frame never increments the parent
                    // twice. A parent that isn't loaded is not touched.
                    val finalMessages = if (isNewMessage && mergedMessage.replyTo != null) {
                        // We intentionally increment the parent's reply count by 1 on the
                        // inbound frame to give immediate optimistic feedback.
                        val parentId = mergedMessage.replyTo!!.messageId
                        updatedMessages.map { m ->
                            if (m.id == parentId) m.copy(replyCount = m.replyCount + 1) else m
                        }
                    } else updatedMessages

                    _uiState.value = _uiState.value.copy(messages = finalMessages)
                    logBase("i", "event=chat_ws_message_received room_id=$currentRoomId message_id=${wsMessage.id} is_new=$isNewMessage")

                    if (mergedMessage.mediaType == "voice") {
                        val msgId = mergedMessage.id.take(8)
                        val clientId = mergedMessage.clientId?.take(8) ?: "null"
                        val durMs = mergedMessage.voiceDurationMs ?: -1
                        val hasWaveform = !mergedMessage.voiceWaveform.isNullOrEmpty()
                        logBase("iNow", "event=chat_ws_voice_msg_arrived msg_id=$msgId client_id=$clientId is_new=$isNewMessage duration_ms=$durMs has_waveform=$hasWaveform")
                    }

                    // Logged for new album members only, so edits and status updates don't
                    // produce spam.
                    if (isNewMessage && !mergedMessage.mediaGroupId.isNullOrBlank()) {
                        logBase("i", "event=album_member_received room_id=$currentRoomId group_id=${mergedMessage.mediaGroupId} message_id=${mergedMessage.id}")
                    }

                    onWsMessageMedia(mergedMessage, isNewMessage)

                    // Marking as read and auto-translation apply only to new messages from other
                    // users. Repeated frames and our own echoes skip both.
                    if (mergedMessage.senderId != _uiState.value.currentUserId && isNewMessage) {
                        if (screenVisible) {
                            markRoomAsReadAsync("ws", mergedMessage.id)
                        }
                        // Auto-translate new incoming messages — matches the "Переводить всё" toggle.
                        if (_uiState.value.translateAllActive && mergedMessage.content.isNotBlank()) {
                            translateMessage(mergedMessage, "ru")
                        }
                    }

                    // Room list notification needs a coroutine because emit suspends. It is sent
                    // only for messages carrying editedAt.
                    viewModelScope.launch {
                        if (mergedMessage.editedAt != null) {
                            roomListEventBus.messageEdited.emit(MessageEditInfo(messageId = mergedMessage.id, roomId = currentRoomId, editedAt = mergedMessage.editedAt, newContent = mergedMessage.content, mediaType = mergedMessage.mediaType))
                        }
                    }
                }
                "messages_deleted" -> {
                    val deleteResponse = gson.fromJson(payload, DeleteMessagesResponse::class.java) ?: return
                    if (deleteResponse.roomId != currentRoomId) {
                        return
                    }

                    logBase("i", "event=chat_ws_messages_deleted count=${deleteResponse.messageIds.size} delete_for_all=${deleteResponse.deleteForAll} ids=${deleteResponse.messageIds.joinToString(",") { it.take(8) }}")

                    // Mark the deleted messages in memory so the list updates immediately.
                    val deletedSet = deleteResponse.messageIds.toSet()
                    val currentMessages = _uiState.value.messages
                    // Drop the incoming-upload overlays of the deleted messages before patching.
                    currentMessages
                        .filter { it.id in deletedSet }
                        .forEach { msg ->
                            msg.clientId?.takeIf { it.isNotBlank() }?.let { removeIncomingUpload(it) }
                        }
                    var patchedCount = 0
                    // Messages stay in the list flagged as deleted. Already flagged ones are not
                    // counted, and state is written only when at least one changed.
                    val patched = currentMessages.map { msg ->
                        if (msg.id in deletedSet && !msg.isDeleted) {
                            patchedCount++
                            msg.copy(isDeleted = true)
                        } else msg
                    }
                    if (patchedCount > 0) {
                        _uiState.value = _uiState.value.copy(messages = patched)
                        logBase("iNow", "event=ws_delete_inmemory_patched count=$patchedCount delete_for_all=${deleteResponse.deleteForAll}")
                    } else {
                        logBase("iNow", "event=ws_delete_inmemory_skip reason=no_match_or_already_deleted current_size=${currentMessages.size} target_ids=${deletedSet.size}")
                    }

                    viewModelScope.launch {
                        // Picks the greatest id by plain string comparison, e.g. ["a1", "b2"]
                        // gives "b2". An empty id list emits nothing.
                        val lastDeletedId = deleteResponse.messageIds.maxByOrNull { it } ?: return@launch
                        roomListEventBus.messageDeleted.emit(MessageDeletedInfo(messageId = lastDeletedId, roomId = currentRoomId, newLastMessagePreview = "Сообщение удалено"))
                    }
                }
                "message_status" -> {
                    val statusPayload = gson.fromJson(payload, WSMessageStatusPayload::class.java) ?: return
                    logBase("iNow", "event=chat_ws_message_status_received room_id=${statusPayload.roomId.take(8)} current_room=${currentRoomId.take(8)} status=${statusPayload.status} ids_count=${statusPayload.messageIds.size} ids=${statusPayload.messageIds.take(3).joinToString(",") { it.take(8) }}")
                    // An empty id list returns before the room list event, so the room list is not
                    // notified either.
                    if (statusPayload.roomId != currentRoomId || statusPayload.messageIds.isEmpty()) {
                        logBase("iNow", "event=ws_status_room_mismatch payload_room=${statusPayload.roomId.take(8)} current_room=${currentRoomId.take(8)} ids_empty=${statusPayload.messageIds.isEmpty()}")
                        return
                    }

                    // Raise the status of every listed message in memory; a status is never
                    // lowered.
                    val targetIds = statusPayload.messageIds.toSet()
                    // Computed once for the whole batch.
                    val incomingRank = ChatMessageUtils.messageStatusRank(statusPayload.status)
                    var patchedCount = 0
                    var sameOrLowerCount = 0
                    // update is an atomic compare-and-set, so a concurrent writer can't silently
                    // overwrite this patch. The counters below are incremented inside the lambda.
                    _uiState.update { state ->
                        val patchedMessages = state.messages.map { msg ->
                            if (msg.id in targetIds) {
                                // Only a strictly higher rank replaces the stored status. An equal
                                // or lower rank, such as a late delivery report arriving after a
                                // read one, leaves the message as it is.
                                if (incomingRank > ChatMessageUtils.messageStatusRank(msg.status)) {
                                    patchedCount++
                                    msg.copy(status = statusPayload.status)
                                } else {
                                    sameOrLowerCount++
                                    msg
                                }
                            } else msg
                        }
                        // The state object is returned unchanged when no status was raised.
                        if (patchedCount > 0) state.copy(messages = patchedMessages) else state
                    }
                    if (patchedCount > 0) {
                        logBase("iNow", "event=ws_status_inmemory_patched count=$patchedCount status=${statusPayload.status}")
                    } else {
                        val currentMessages = _uiState.value.messages
                        // Diagnostic only: counts target ids that aren't in the loaded list.
                        val missingFromList = targetIds.count { mid -> currentMessages.none { it.id == mid } }
                        logBase("iNow", "event=ws_status_inmemory_skip reason=no_match_or_already_set current_size=${currentMessages.size} target_ids=${targetIds.size} missing=$missingFromList same_or_lower=$sameOrLowerCount status=${statusPayload.status}")
                    }

                    viewModelScope.launch {
                        // Emitted whenever the room matches, even if nothing in memory was
                        // patched.
                        roomListEventBus.messageStatusChanged.emit(MessageStatusInfo(
                            messageIds = statusPayload.messageIds,
                            roomId = statusPayload.roomId,
                            status = statusPayload.status,
                        ))
                    }
                }
                "typing" -> {
                    val typingPayload = gson.fromJson(payload, WSTypingPayload::class.java) ?: return

                    if (typingPayload.roomId != currentRoomId) return

                    setTypingUser(typingPayload.userId, typingPayload.userName, typingPayload.isTyping)
                }
                "presence" -> {
                    val presencePayload = gson.fromJson(payload, WSPresencePayload::class.java) ?: return
                    if (presencePayload.roomId != currentRoomId) return
                    applyPresenceUpdate(presencePayload.userId, presencePayload.isOnline, "ws")
                }
                "reaction" -> {
                    val reactionPayload = gson.fromJson(payload, WSReactionPayload::class.java) ?: return
                    if (reactionPayload.roomId != currentRoomId) return
                    logBase("i", "event=chat_ws_reaction_received message_id=${reactionPayload.messageId} action=${reactionPayload.action} emoji=${reactionPayload.emoji}")
                    viewModelScope.launch { applyReactionUpdate(reactionPayload) }
                }
                "poll_vote" -> {
                    val voteState = gson.fromJson(payload, WSPollVotePayload::class.java) ?: return
                    if (voteState.roomId != currentRoomId) return
                    logBase("i", "event=chat_ws_poll_vote_received poll_id=${voteState.pollId.take(8)} total=${voteState.totalVoterCount}")
                    viewModelScope.launch { applyPollVoteUpdate(voteState) }
                }
                "reaction_view" -> {
                    val reactionViewPayload = gson.fromJson(payload, WSReactionViewPayload::class.java) ?: return
                    if (reactionViewPayload.roomId != currentRoomId) return
                    viewModelScope.launch { applyReactionViewUpdate(reactionViewPayload) }
                }
                "message_pinned" -> {
                    // asJsonObject throws for a non-object payload. The outer catch logs it,
                    // unlike the call branches, which return silently.
                    val pinnedPayload = payload.asJsonObject
                    val pinnedRoomId = pinnedPayload.get("room_id")?.asString ?: return
                    if (pinnedRoomId != currentRoomId) return

                    val msgId = pinnedPayload.get("message_id")?.asString ?: return
                    // A missing pinner or time becomes an empty string. A missing pinner name
                    // stays null.
                    val pinnedBy = pinnedPayload.get("pinned_by")?.asString ?: ""
                    val pinnedByName = pinnedPayload.get("pinned_by_name")?.asString
                    val pinnedAt = pinnedPayload.get("pinned_at")?.asString ?: ""

                    // Preview and media type come from the loaded message, with the preview capped
                    // at 140 characters. Both are null if the message isn't loaded.
                    val msg = _uiState.value.messages.find { it.id == msgId }
                    val newPinned = PinnedMessage(
                        messageId = msgId,
                        roomId = pinnedRoomId,
                        pinnedBy = pinnedBy,
                        pinnedByName = pinnedByName,
                        pinnedAt = pinnedAt,
                        contentPreview = msg?.content?.take(140),
                        mediaType = msg?.mediaType,
                    )
                    // The newest pin goes first. Pinning an already pinned message moves it to the
                    // front without duplicating it.
                    val updated = listOf(newPinned) + _uiState.value.pinnedMessages.filter { it.messageId != msgId }
                    _uiState.value = _uiState.value.copy(pinnedMessages = updated)
                    logBase("i", "event=chat_ws_message_pinned message_id=${msgId.take(8)}")
                }
                "message_unpinned" -> {
                    val unpinnedPayload = payload.asJsonObject
                    val unpinnedRoomId = unpinnedPayload.get("room_id")?.asString ?: return
                    if (unpinnedRoomId != currentRoomId) return

                    val msgId = unpinnedPayload.get("message_id")?.asString ?: return
                    val updated = _uiState.value.pinnedMessages.filter { it.messageId != msgId }
                    _uiState.value = _uiState.value.copy(pinnedMessages = updated)
                    logBase("i", "event=chat_ws_message_unpinned message_id=${msgId.take(8)}")
                }
                "room_visibility_changed" -> {
                    // Visibility of the room changed: reload the members.
                    val visibilityRoomId = payload.asJsonObject.get("room_id")?.asString
                    if (visibilityRoomId != currentRoomId) return
                    logBase("i", "event=chat_ws_room_visibility_changed room_id=$visibilityRoomId")
                    loadMembers()
                }
                "member_role_changed" -> {
                    val roleChangePayload = payload.asJsonObject
                    val roleChangeRoomId = roleChangePayload.get("room_id")?.asString ?: return
                    if (roleChangeRoomId != currentRoomId) return
                    val userId = roleChangePayload.get("user_id")?.asString ?: return
                    val newRole = roleChangePayload.get("role")?.asString ?: return

                    logBase("i", "event=chat_ws_member_role_changed user_id=${userId.take(8)} role=$newRole")
                    // Only loaded members change. An unknown user id leaves the list as is.
                    val updatedMembers = _uiState.value.members.map { member ->
                        if (member.userId == userId) {
                            member.copy(role = newRole)
                        } else {
                            member
                        }
                    }
                    _uiState.value = _uiState.value.copy(members = updatedMembers)
                }
                "room_accept_state_changed" -> {
                    val acceptPayload = payload.asJsonObject
                    // A missing room_id reads as null and never matches, so the event is ignored.
                    if (acceptPayload.get("room_id")?.asString != currentRoomId) return
                    val userId = acceptPayload.get("user_id")?.asString ?: return
                    val acceptState = acceptPayload.get("accept_state")?.asString ?: return

                    logBase("i", "event=chat_ws_accept_state_changed user_id=${userId.take(8)} state=$acceptState")
                    val updatedMembers = _uiState.value.members.map { member ->
                        if (member.userId == userId) {
                            member.copy(acceptState = acceptState)
                        } else {
                            member
                        }
                    }
                    // Our own accept state follows the event when it is about the current user.
                    val myAcceptState = if (userId == _uiState.value.currentUserId) acceptState else _uiState.value.myAcceptState
                    _uiState.value = _uiState.value.copy(members = updatedMembers, myAcceptState = myAcceptState)
                }
                "upload_progress" -> {
                    val progressEvent = gson.fromJson(payload, UploadProgressEvent::class.java) ?: return
                    if (progressEvent.roomId != currentRoomId) return
                    // Our own upload progress is tracked locally; ignore its echo.
                    if (progressEvent.senderId == _uiState.value.currentUserId) return
                    applyIncomingUploadProgress(progressEvent)
                }
                "message_edited" -> {
                    val editedMessage = gson.fromJson(payload, Message::class.java) ?: return
                    if (editedMessage.roomId != currentRoomId) {
                        return
                    }

                    logBase("i", "event=chat_ws_message_edited message_id=${editedMessage.id} content_length=${editedMessage.content.length}")

                    // Reads the list when the coroutine runs. An edit for a message not in the
                    // list is dropped.
                    viewModelScope.launch {
                        val existingMessage = _uiState.value.messages.find { it.id == editedMessage.id }
                        if (existingMessage != null) {
                            // The stored sender name always survives. Reply link and thread id
                            // come from the frame when present and are kept otherwise.
                            val mergedMessage = editedMessage.copy(
                                senderName = existingMessage.senderName,
                                replyTo = editedMessage.replyTo ?: existingMessage.replyTo,
                                threadId = editedMessage.threadId ?: existingMessage.threadId,
                            )
                            val updated = _uiState.value.messages.map { msg ->
                                if (msg.id == editedMessage.id) mergedMessage else msg
                            }
                            _uiState.value = _uiState.value.copy(messages = updated)
                        }
                    }
                }
                "room_cleared" -> {
                    val clearedRoomId = payload.asJsonObject.get("room_id")?.asString
                    if (clearedRoomId != currentRoomId) return
                    logBase("i", "event=chat_ws_room_cleared type=$type room_id=$clearedRoomId")
                    // The set is emptied so that every reloaded message counts as new. Both
                    // clearing events take this same path.
                    messageIds.clear()
                    _uiState.value = _uiState.value.copy(hasMoreMessages = false)
                    viewModelScope.launch { loadMessages(currentRoomId) }
                }
                "room_cleared_for_me" -> {
                    val clearedRoomId = payload.asJsonObject.get("room_id")?.asString
                    if (clearedRoomId != currentRoomId) return
                    logBase("i", "event=chat_ws_room_cleared type=$type room_id=$clearedRoomId")
                    messageIds.clear()
                    _uiState.value = _uiState.value.copy(hasMoreMessages = false)
                    viewModelScope.launch { loadMessages(currentRoomId) }
                }
                "checklist_item" -> {
                    val itemPayload = gson.fromJson(payload, WSChecklistItemPayload::class.java) ?: return
                    if (itemPayload.roomId != currentRoomId) return
                    logBase("i", "event=chat_ws_checklist_item_received checklist_id=${itemPayload.checklistId.take(8)} item_id=${itemPayload.item.id.take(8)}")
                    viewModelScope.launch { applyChecklistItemUpdate(itemPayload) }
                }
                "group_call_started" -> {
                    // A null or non-object payload ends the branch without an error log.
                    val callPayload = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val startedRoomId = callPayload.get("room_id")?.asString
                    if (startedRoomId != currentRoomId) return
                    val callId = callPayload.get("call_id")?.asString ?: return
                    val callType = callPayload.get("call_type")?.asString ?: "audio"
                    // Any earlier call info is replaced, and the count starts at one.
                    _uiState.value = _uiState.value.copy(
                        activeGroupCall = ActiveGroupCallInfo(callId, callType, participantCount = 1),
                    )
                    logBase("iNow", "event=group_call_banner_shown call_id=${callId.take(8)} source=ws_started")
                }
                "group_call_participant_joined",
                "group_call_participant_left" -> {
                    val memberPayload = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val changedRoomId = memberPayload.get("room_id")?.asString
                    if (changedRoomId != currentRoomId) return
                    val callId = memberPayload.get("call_id")?.asString ?: return
                    // The count is absolute, not a delta. A missing count drops the event, and a
                    // non-numeric one throws into the outer catch.
                    val count = memberPayload.get("count")?.asInt ?: return
                    // Keeps the type from the current banner, falling back to "audio". A join or
                    // leave creates the banner even if no start event was seen.
                    val callType = _uiState.value.activeGroupCall?.callType ?: "audio"
                    _uiState.value = _uiState.value.copy(
                        activeGroupCall = ActiveGroupCallInfo(
                            callId = callId,
                            callType = callType,
                            participantCount = count,
                        ),
                    )
                }
                "group_call_ended" -> {
                    val endedPayload = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val endedRoomId = endedPayload.get("room_id")?.asString
                    if (endedRoomId != currentRoomId) return
                    // Writes state only when a banner is shown.
                    if (_uiState.value.activeGroupCall != null) {
                        _uiState.value = _uiState.value.copy(activeGroupCall = null)
                        logBase("iNow", "event=group_call_banner_hidden reason=ws_ended")
                    }
                }
            }
        } catch (error: Exception) {
            // Only the exception message is logged, and the frame is discarded.
            logBase("e", "event=chat_ws_parse_error message=${error.message}")
        }
    }

}
