package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.WSReactionPayload
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.repository.toAttachmentEntity
import ru.selnenor.chat.core.repository.toEntity

abstract class BaseChatDetailViewModel(
    internal val chatRepository: ChatRepository?,
    val roomId: String,
    internal val messageWriter: MessageWriter?,
) : ViewModel() {

    private val _uiState: MutableStateFlow<BaseChatDetailUiState> = MutableStateFlow(BaseChatDetailUiState())

    companion object

    protected suspend fun persistIncomingWsMessage(msg: Message) {
        val writer = messageWriter ?: return
        // Any failure while writing is logged and swallowed, so one bad socket message never
        // reaches the caller.
        runCatching {
            val entity = msg.toEntity(isPending = 0)
            val attachment = msg.toAttachmentEntity(0L)
            if (attachment != null) {
                writer.upsertMessageWithAttachments(entity, listOf(attachment))
            } else {
                writer.upsertMessage(entity)
            }
            // Accepts both plain instants and offset timestamps; falls back to the current time.
            val createdAtMillis = runCatching {
                java.time.Instant.parse(msg.createdAt).toEpochMilli()
            }.recoverCatching {
                java.time.OffsetDateTime.parse(msg.createdAt).toInstant().toEpochMilli()
            }.getOrElse {
                // Only the first 40 characters of the timestamp and 8 of the id are logged.
                logBase("w", "event=iso_parse_fallback_now iso=${msg.createdAt.take(40)} msg_id=${msg.id.take(8)}")
                System.currentTimeMillis()
            }
            // Text wins over media labels. Video uses a separate label when round. The result is
            // cut to 200 characters.
            val preview = when {
                msg.content.isNotBlank() -> msg.content
                msg.mediaType == "image" -> "Фото"
                msg.mediaType == "video" -> if (msg.isRound) "📹 Видео-сообщение" else "Видео"
                !msg.mediaUrl.isNullOrBlank() || !msg.mediaFileName.isNullOrBlank() -> "Файл"
                else -> ""
            }.take(200)
            writer.applyLastMessage(
                roomId = msg.roomId,
                messageId = msg.id,
                isoCreatedAt = createdAtMillis,
                rawPreview = preview,
                senderId = msg.senderId,
                senderName = msg.senderName,
            )
        }.onFailure { error ->
            logBase(
                "w",
                "event=ws_message_room_write_failed msg_id=${msg.id} type=${error.javaClass.simpleName} message=${error.message}",
            )
        }
    }

    protected suspend fun persistWsReaction(payload: WSReactionPayload) {
        // Actions other than "add" and "remove" are logged and dropped before the writer is
        // touched.
        if (payload.action !in setOf("add", "remove")) {
            logBase("w", "event=ws_reaction_unknown_action action=${payload.action}")
            return
        }
        val writer = messageWriter ?: return
        runCatching {
            // A reaction counts as mine only when its user id matches the current user id held in
            // the UI state.
            val isMine = payload.userId == _uiState.value.currentUserId
            writer.applyWsReaction(
                messageId = payload.messageId,
                userId = payload.userId,
                userName = payload.userName,
                emoji = payload.emoji,
                action = payload.action,
                isMine = isMine,
            )
        }.onFailure { error ->
            logBase(
                "w",
                "event=ws_reaction_room_write_failed message_id=${payload.messageId} type=${error.javaClass.simpleName} message=${error.message}",
            )
        }
    }

    fun applyPresenceUpdate(userId: String, isOnline: Boolean, source: String) {
        val current = _uiState.value.members
        // Returns before copying when no member changes, so collectors see no new state for
        // unknown users or repeated presence events.
        val hit = current.any { it.userId == userId && it.isOnline != isOnline }
        if (!hit) {
            logBase(
                "i",
                "event=presence_update_noop user_id=${userId.take(8)} is_online=$isOnline source=$source members_count=${current.size} reason=member_not_found_or_same_state",
            )
            return
        }
        val updated = current.map { member ->
            if (member.userId != userId || member.isOnline == isOnline) return@map member
            member.copy(
                isOnline = isOnline,
                lastSeenAt = if (!isOnline && member.isOnline) java.time.Instant.now().toString() else member.lastSeenAt,
            )
        }
        _uiState.value = _uiState.value.copy(members = updated)
        logBase("iNow", "event=presence_updated user_id=${userId.take(8)} is_online=$isOnline source=$source members_count=${updated.size}")
    }

    // ── Отправка ──────────────────────────────────────────────────────────────

    open fun setMessageText(text: String) {
        _uiState.value = _uiState.value.copy(messageText = text)
    }

    open fun sendMessage() {
        sendMessageInternal(silent = false)
    }

    /** Без уведомления собеседникам. */
    fun sendMessageSilent() {
        sendMessageInternal(silent = true)
    }

    private fun sendMessageInternal(silent: Boolean) {
        val state = _uiState.value
        // An active edit takes priority, so sending commits the edit instead of posting a new
        // message, and the silent flag is not used.
        if (state.editingMessage != null) {
            commitEditMessage()
            return
        }
        val text = state.messageText.trim()
        if (text.isEmpty()) return
        val repo = chatRepository ?: return
        val replyId = state.replyingTo?.id
        val replyPreviewSnapshot = state.replyingTo
        // The text and reply are cleared before the coroutine starts, so the input resets at once;
        // the reply was captured just above so the request still carries it.
        _uiState.value = state.copy(messageText = "", replyingTo = null)
        freezeUnreadAnchor(reason = "own_send")
        viewModelScope.launch {
            sendMessageRequest(
                text = text,
                replyId = replyId,
                silent = silent,
                repo = repo,
                replyPreviewSnapshot = replyPreviewSnapshot,
            )
        }
    }

}
