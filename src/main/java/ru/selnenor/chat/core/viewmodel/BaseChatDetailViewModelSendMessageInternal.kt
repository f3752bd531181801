/*
 * Sends one chat message and reconciles the result with local state. A single client id ties the
 * optimistic database row, the repository call and any outbox entry to the same send. A successful
 * send replaces the pending UI row with the server message, filling in reply details locally when
 * the server left them out. A non-network failure, or a network failure when no outbox exists,
 * marks the row as failed and puts the error text into UI state.
 */
package ru.selnenor.chat.core.viewmodel

import java.io.IOException
import java.util.UUID
import kotlin.Result
import kotlinx.coroutines.sync.withLock
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.ReplyInfo
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.util.buildMentionEntities

/**
 * Inserts an optimistic pending row, serializes sends behind [sendSerializationMutex], queues the send to the outbox
 * when it already has pending sends, and falls back to the outbox on a network failure.
 */
internal suspend fun BaseChatDetailViewModel.sendMessageRequest(
    content: String,
    replyToId: String?,
    silent: Boolean,
    repo: ChatRepository,
    replyingToMessage: Message?,
) {
    val currentRoomId = _uiState.value.roomId
    // With no known user, the pending row is written with an empty sender id rather than skipped.
    val currentUserId = _uiState.value.currentUserId ?: ""
    // The id is generated once per call and reused as the pending row key, the repository
    // clientMessageId and the outbox clientId; logs show only its first 8 characters.
    val clientMessageId = UUID.randomUUID().toString()
    logBase(
        "iNow",
        "event=chat_send_start room_id=$currentRoomId content_length=${content.length} reply_to_id=$replyToId client_id=${clientMessageId.take(8)} silent=$silent",
    )

    // A failed optimistic insert is only logged and the send goes ahead, so a message can be sent
    // with no local pending row; a null messageWriter skips the insert silently.
    runCatching {
        messageWriter?.insertPendingSend(
            MessageEntity(
                clientId = clientMessageId,
                serverId = null,
                chatId = currentRoomId,
                senderId = currentUserId,
                body = content,
                createdAt = System.currentTimeMillis(),
                replyToId = replyToId,
                status = MessageEntity.STATUS_SENDING,
            ),
        )
    }.onFailure { e ->
        logBase("w", "event=optimistic_pending_failed type=${e::class.java.simpleName} message=${e.message}")
    }

    // Mentions are resolved against the member list as it stands at call time, before waiting on
    // the lock.
    val mentionEntities = buildMentionEntities(content, _uiState.value.members)
    if (mentionEntities.isNotEmpty()) {
        logBase(
            "iNow",
            "event=chat_send_mentions count=${mentionEntities.size} ids=${mentionEntities.mapNotNull { it.userId?.take(8) }.joinToString(",")}",
        )
    }

    // Sends are serialized; when the outbox already has pending sends, this one is queued behind them.
    sendSerializationMutex.withLock {
        // If the outbox check throws or chatOutbox is null, this counts as no backlog and the send
        // goes straight to the repository.
        val outboxBacklogExists =
            runCatching { chatOutbox?.hasPendingSends() }.getOrNull() ?: false
        if (outboxBacklogExists) {
            enqueueSendToOutbox(
                roomId = currentRoomId,
                clientId = clientMessageId,
                content = content,
                replyToId = replyToId,
                entities = mentionEntities,
                silent = silent,
                reason = "backlog",
            )
            // This leaves only the lock block, but nothing follows it, so the whole call ends
            // here.
            return@withLock
        }
        val result: Result<Message> =
            repo.sendMessage(
                roomId = currentRoomId,
                content = content,
                replyToId = replyToId,
                clientMessageId = clientMessageId,
                mentionEntities = mentionEntities,
                silent = silent,
            )

        when {
            result.isSuccess -> {
                val message = result.getOrNull()!!
                logBase(
                    "iNow",
                    "event=chat_send_response_received message_id=${message.id} has_reply_to=${message.replyTo != null} reply_to_id=$replyToId",
                )
                // For example, when replying to message m1 and the server returns replyTo null,
                // replyTo is rebuilt from the local m1; a server-provided replyTo is kept as is.
                val messageFilled =
                    if (replyingToMessage != null && message.replyTo == null) {
                        val replyInfo =
                            ReplyInfo(
                                messageId = replyingToMessage.id,
                                senderId = replyingToMessage.senderId,
                                senderName = replyingToMessage.senderName,
                                content = replyingToMessage.content,
                            )
                        message.copy(replyTo = replyInfo).also {
                            logBase(
                                "iNow",
                                "event=chat_reply_filled message_id=${it.id} reply_to_id=${replyInfo.messageId}",
                            )
                        }
                    } else {
                        message
                    }

                // The pending row shares the client id, so it is removed from both messageIds and
                // the list to avoid showing it next to the server row.
                val hadPendingClientRow = _uiState.value.messages.any { it.id == clientMessageId }
                if (hadPendingClientRow) {
                    messageIds.remove(clientMessageId)
                }
                val messagesAfterPendingDrop =
                    if (hadPendingClientRow) {
                        _uiState.value.messages.filter { it.id != clientMessageId }
                    } else {
                        _uiState.value.messages
                    }
                // If this message id is already known, replace the existing row in place instead of appending a duplicate.
                if (messageIds.contains(messageFilled.id)) {
                    _uiState.value =
                        _uiState.value.copy(
                            messages =
                                messagesAfterPendingDrop.map { existing ->
                                    if (existing.id == messageFilled.id) messageFilled else existing
                                },
                        )
                } else {
                    // Recording the server id lets a later arrival of the same message replace
                    // this row instead of duplicating it.
                    messageIds.add(messageFilled.id)
                    _uiState.value =
                        _uiState.value.copy(
                            messages = messagesAfterPendingDrop + messageFilled,
                        )
                }
                logBase(
                    "iNow",
                    "event=chat_send_success room_id=$currentRoomId message_id=${messageFilled.id} dropped_pending=$hadPendingClientRow",
                )
            }
            else -> {
                val err = result.exceptionOrNull()
                // Only IOException counts as a network error; any other exception goes to the
                // failure path.
                val isNetworkError = err is IOException
                // With no outbox, even a network error falls through to marking the send failed.
                if (isNetworkError && chatOutbox != null) {
                    enqueueSendToOutbox(
                        roomId = currentRoomId,
                        clientId = clientMessageId,
                        content = content,
                        replyToId = replyToId,
                        entities = mentionEntities,
                        silent = silent,
                        reason = "network_error",
                    )
                    return@withLock
                }
                // This fallback is used when there is no exception or the exception has no
                // message.
                val errorMessage = err?.message ?: "Unknown error"
                logBase("e", "event=chat_send_failed room_id=$currentRoomId message=$errorMessage client_id=${clientMessageId.take(8)}")
                // An exception from marking the row failed is swallowed, so the error below is
                // still shown.
                runCatching { messageWriter?.markSendFailed(clientMessageId) }
                _uiState.value =
                    _uiState.value.copy(
                        error = ChatDetailNotice.Raw(errorMessage),
                    )
            }
        }
    }
}
