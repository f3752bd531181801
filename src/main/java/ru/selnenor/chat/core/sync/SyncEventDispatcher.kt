/*
 * Applies server sync events to the local chat store. dispatchAll runs a batch through
 * writer.runInTransaction and hands each event to dispatch. dispatch routes by event_type to a
 * handler and logs one success, skip or failure line per event. Handlers read payload fields
 * through the tolerant read*Field helpers, then write through MessageWriter or ChatDao, or pass
 * data to a constructor callback. Several event types go straight to a callback with the raw
 * payload. Handlers that depend on the current user call currentUserIdProvider on every event
 * instead of caching the id, and rooms first seen through a message are announced on
 * newRoomDiscovered.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.WSChecklistItemPayload
import ru.selnenor.chat.core.model.WSPollVotePayload
import ru.selnenor.chat.core.repository.toAttachmentEntity
import ru.selnenor.chat.core.repository.toEntity

/**
 * Применяет batch sync-событий к локальным Room-репозиториям.
 *
 * [dispatchAll] выполняет все события внутри [MessageWriter.runInTransaction]. Реактивные Flow
 * из Room перерисуют UI после коммита.
 *
 * Повторная доставка определяется через [MessageWriter.hasMessage] ПЕРЕД upsert: сообщение
 * всё равно перезаписывается, но unreadCount второй раз не увеличивается. Per-message pipeline:
 *   - parse payload → Message
 *   - upsertMessageWithAttachments / upsertMessageGuarded (storage)
 *   - applyLastMessage (lastMessageText/ts/sender/senderName)
 *   - incrementUnread (только если сообщения ещё не было и оно не своё)
 */
class SyncEventDispatcher(
    private val writer: MessageWriter,
    private val chatDao: ChatDao? = null,
    private val gson: Gson = Gson(),
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
    private val currentUserIdProvider: suspend () -> String? = { null },
    private val onSubscriptionChanged: (JsonElement) -> Unit = { },
    private val onEmojiStatusChanged: suspend (JsonElement) -> Unit = { },
    private val onFolderUpdated: suspend (JsonElement?) -> Unit = { },
    private val onFolderDeleted: suspend (JsonElement?) -> Unit = { },
    private val onFoldersReordered: suspend (JsonElement?) -> Unit = { },
    /** Изменился набор разрешённых реакций комнаты; null = сброс. */
    private val onRoomAllowedReactionsChanged: suspend (roomId: String, allowed: List<String>?) -> Unit = { _, _ -> },
    /** Изменился TTL авто-удаления комнаты. */
    private val onRoomAutoDeleteChanged: suspend (roomId: String, ttlSeconds: Int?) -> Unit = { _, _ -> },
    /** Сервер завершил транскрипцию голосового сообщения. */
    private val onVoiceTranscribed: suspend (messageId: String, text: String) -> Unit = { _, _ -> },
    /** Сервер прислал перевод сообщения. */
    private val onMessageTranslated: suspend (messageId: String, targetLang: String, text: String, sourceLang: String?) -> Unit = { _, _, _, _ -> },
    /** scheduled_message_added. */
    private val onScheduledMessageAdded: suspend (JsonElement?) -> Unit = { },
    /** scheduled_message_updated. */
    private val onScheduledMessageUpdated: suspend (JsonElement?) -> Unit = { },
    /** scheduled_message_cancelled. */
    private val onScheduledMessageCancelled: suspend (JsonElement?) -> Unit = { },
    /** Изменилась видимость read-receipts в комнате. (roomId, hidden, myLastReadSeq). */
    private val onReadReceiptVisibilityChanged: suspend (roomId: String, hidden: Boolean, myLastReadSeq: Long) -> Unit = { _, _, _ -> },
    /** wallpaper_changed. */
    private val onWallpaperChanged: suspend (JsonElement?) -> Unit = { },
    /** Текущий пользователь прочитал комнату (в том числе на другом устройстве). */
    private val onSelfReadAdvanced: suspend (roomId: String) -> Unit = { },
    /** Входящее сообщение о пропущенном звонке. Не вызывается для своих сообщений
     * и при повторной доставке. */
    private val onMissedCallMessage: suspend (Message) -> Unit = { },
    /** child_linked: a child device was linked to this guardian. */
    private val onFamilyEvent: suspend (JsonElement?) -> Unit = { },
    /** session_revoked: a device of this user was signed out. */
    private val onDeviceEvent: suspend (JsonElement?) -> Unit = { },
) {
    /**
     * ID комнат, которые стали известны через входящее сообщение, но ещё не были
     * в локальной БД (для них создан stub-row).
     */
    private val _newRoomDiscovered = MutableSharedFlow<String>(extraBufferCapacity = 16)
    // Public read-only view of the flow. The flow has no replay, so collectors see only IDs
    // emitted after they subscribe. tryEmit in handleMessage never suspends. With no collector the
    // ID is just dropped. With 16 IDs already buffered for a slow collector, tryEmit returns false
    // and that ID is not delivered.
    val newRoomDiscovered: SharedFlow<String> = _newRoomDiscovered.asSharedFlow()

    // Gson needs a runtime Type that carries the element class to deserialize membersJson into
    // List<ChatMember>, because List::class alone is erased. The Type is built once and shared by
    // the member-add, member-remove and peer-status handlers.
    private val chatMemberListType: Type = TypeToken.getParameterized(List::class.java, ChatMember::class.java).type

    /** Применяет все события в одной транзакции. */
    suspend fun dispatchAll(events: List<SyncApi.SyncEvent>) {
        // An empty batch returns before any transaction is opened, so nothing is written and
        // nothing is logged.
        if (events.isEmpty()) return
        // Events are applied one at a time in list order. dispatch catches each event's own
        // exception, so this loop always reaches the end of the list.
        writer.runInTransaction {
            for (ev in events) dispatch(ev)
        }
    }

    /**
     * Обрабатывает одно событие с per-event json-log.
     * Каждое событие оборачивается в try/catch без абортации batch — иначе один poison-payload
     * блокирует доставку последующих событий в чанке.
     */
    suspend fun dispatch(ev: SyncApi.SyncEvent) {
        // Wall-clock start for latency_ms in the success log. It covers the handler and any
        // callback the handler awaits.
        val t0 = System.currentTimeMillis()
        try {
            // Matching on event_type is exact and case-sensitive. A handler that returns early on
            // a missing field still falls through to the sync_dispatch_ok log, so ok means only
            // that no exception escaped, not that anything was written. The branches from
            // folder_updated onward only call a constructor callback with the raw, possibly null,
            // payload.
            when (ev.event_type) {
                "message" -> handleMessage(ev)
                "messages_deleted" -> handleMessagesDeleted(ev)
                "room_cleared" -> handleRoomCleared(ev)
                "member_added" -> handleMemberAdded(ev)
                "member_removed" -> handleMemberRemoved(ev)
                "chat_pin_changed" -> handleChatPinChanged(ev)
                "room_updated" -> handleRoomUpdated(ev)
                "message_status" -> handleMessageStatus(ev)
                "read_state_advanced" -> handleReadStateAdvanced(ev)
                "read_receipt_visibility" -> handleReadReceiptVisibility(ev)
                "reaction" -> handleReaction(ev)
                // Реакции на сообщениях помечены просмотренными.
                "reaction_view" -> handleReactionView(ev)
                "poll_vote" -> handlePollVote(ev)
                "checklist_item" -> handleChecklistToggle(ev)
                "room_accept_state_changed" -> handleRoomAcceptStateChanged(ev)
                "voice_transcribed" -> handleVoiceTranscribed(ev)
                "message_translated" -> handleMessageTranslated(ev)
                "subscription_changed" -> handleSubscriptionChanged(ev)
                "user_emoji_status_changed" -> handleEmojiStatusChanged(ev)
                "folder_updated" -> onFolderUpdated(ev.payload)
                "folder_deleted" -> onFolderDeleted(ev.payload)
                "folders_reordered" -> onFoldersReordered(ev.payload)
                "scheduled_message_added" -> onScheduledMessageAdded(ev.payload)
                "scheduled_message_updated" -> onScheduledMessageUpdated(ev.payload)
                "scheduled_message_cancelled" -> onScheduledMessageCancelled(ev.payload)
                "wallpaper_changed" -> onWallpaperChanged(ev.payload)
                "child_linked" -> onFamilyEvent(ev.payload)
                "session_revoked" -> onDeviceEvent(ev.payload)
                else -> {
                    // Неизвестные события не обрабатываются, но логируются с room_id для диагностики.
                    logger.i(
                        TAG,
                        "event=sync_dispatch_skipped type=${ev.event_type} " +
                            "event_id=${ev.event_id} room_id=${ev.room_id ?: ""}",
                    )
                    // Returning here skips the sync_dispatch_ok log below, so an unknown type
                    // produces only the skipped line.
                    return
                }
            }
            // Reached for every known type, including types whose handler gave up early because a
            // field was missing.
            val dt = System.currentTimeMillis() - t0
            logger.i(
                TAG,
                "event=sync_dispatch_ok type=${ev.event_type} " +
                    "event_id=${ev.event_id} room_id=${ev.room_id ?: ""} latency_ms=$dt",
            )
        } catch (e: Throwable) {
            // Throwable is caught, so failures from parsing, storage or callbacks end only this
            // event and dispatchAll moves on to the next one. The log carries the exception class
            // and message but no stack trace.
            logger.e(
                TAG,
                "event=sync_dispatch_failed type=${ev.event_type} " +
                    "event_id=${ev.event_id} err_type=${e::class.java.simpleName} message=${e.message}",
            )
            // Ошибочное событие пропускается, остальной batch продолжает обрабатываться.
        }
    }

    // A null payload or a null Gson result ends the handler without a log line. A payload that
    // Gson cannot map throws, and dispatch logs it as sync_dispatch_failed.
    private suspend fun handleMessage(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val msg = gson.fromJson(payload, Message::class.java) ?: return
        // An empty id is rejected before any storage call, so no chat stub and no message row are
        // written for it.
        if (msg.id.isEmpty()) {
            logger.w(TAG, "event=sync_dispatch_message_skip reason=empty_id event_id=${ev.event_id}")
            return
        }
        // IDs are cut to their first 8 characters for the log. A null or empty clientId is printed
        // as none.
        logger.i(
            TAG,
            "event=sync_dispatch_message_received msg_id=${msg.id.take(8)} " +
                "room_id=${msg.roomId.take(8)} sender_id=${msg.senderId.take(8)} " +
                "client_id=${msg.clientId?.take(8).orEmpty().ifEmpty { "none" }} seq=${msg.seq}",
        )

        // Комната может быть ещё неизвестна локально: ensureChatExists создаёт stub-row
        // и возвращает true — тогда оповещаем подписчиков newRoomDiscovered.
        val wasMissing = !writer.hasMessage(msg.id)
        // Called for every message, redelivered ones included. This returned flag, not wasMissing,
        // decides whether the room is announced on newRoomDiscovered.
        val isStubInsert = writer.ensureChatExists(msg.roomId)
        if (isStubInsert) {
            // The Boolean result of tryEmit is ignored. The stub row is already written at this
            // point, so a dropped emission loses only the notification.
            _newRoomDiscovered.tryEmit(msg.roomId)
            logger.i(
                TAG,
                "event=sync_new_room_discovered room_id=${msg.roomId.take(8)}",
            )
        }

        // At most one attachment is derived from the message, with messageRowId passed as 0L. When
        // an attachment exists, the message and that attachment are stored through one call.
        // Otherwise the guarded upsert stores the message alone. Every message entity written here
        // gets readState 0.
        val attachment = msg.toAttachmentEntity(messageRowId = 0L)
        val messageEntity = msg.toEntity(readState = 0)
        if (attachment != null) {
            writer.upsertMessageWithAttachments(messageEntity, listOf(attachment))
        } else {
            writer.upsertMessageGuarded(messageEntity)
        }
        // Reactions are replaced only when the payload carries a reactions list. A missing or null
        // list leaves stored reactions untouched, while an empty list is passed on as an empty
        // replacement.
        msg.reactions?.let { rs ->
            writer.replaceReactions(msg.id, rs.map { it.toEntity(0L) })
        }

        // Preview-текст для list-view — в зависимости от типа вложения (poll/checklist/image/...)
        val previewText: String = when {
            // Branch order decides the preview. Poll, checklist, geo and call always get their
            // icon, followed by content when it is not blank. Other types show content first.
            // Example: an image with content "hi" previews as "hi", the same image with blank
            // content as "Фото", and a round video with blank content as "📹 Видео-сообщение".
            msg.mediaType == "poll" -> "📊 " + msg.content.ifBlank { "Опрос" }
            msg.mediaType == "checklist" -> "☑️ " + msg.content.ifBlank { "Список" }
            msg.mediaType == "geo" -> "📍 " + msg.content.ifBlank { "Геопозиция" }
            msg.mediaType == "call" -> "📞 " + msg.content.ifBlank { "Звонок" }
            msg.content.isNotBlank() -> msg.content
            msg.mediaType == "image" -> "Фото"
            msg.mediaType == "video" -> if (msg.isRound) "📹 Видео-сообщение" else "Видео"
            // A non-blank mediaUrl or mediaFileName with no earlier match falls back to the
            // generic file label. A message with none of these previews as an empty string.
            msg.mediaUrl.isNullOrBlank().not() || msg.mediaFileName.isNullOrBlank().not() -> "Файл"
            else -> ""
        }

        // unread_count: только если msg чужой и ранее не был в БД.
        val myUserId = runCatching { currentUserIdProvider() }.getOrNull().orEmpty()
        // The checks run in order. An unknown current user, including a provider that threw, skips
        // counting first; then own messages are skipped; then redeliveries. Only a new message
        // from someone else reaches incrementUnread. Example: myUserId "u1", sender "u2", id not
        // stored before gives counted; the same event delivered again gives skip_redelivery.
        val unreadDecision = when {
            myUserId.isEmpty() -> "skip_no_user"
            msg.senderId == myUserId -> "skip_own"
            !wasMissing -> "skip_redelivery"
            else -> { writer.incrementUnread(msg.roomId); "counted" }
        }
        logger.i(
            TAG,
            "event=sync_dispatch_message_applied msg_id=${msg.id.take(8)} " +
                "room_id=${msg.roomId.take(8)} unread=$unreadDecision",
        )

        // The last-message fields are rewritten on every delivery, including redeliveries and own
        // messages. createdAt goes through parseIsoMsOrNow, so an unparseable timestamp becomes
        // the current time. The preview is cut to 200 UTF-16 chars.
        writer.applyLastMessage(
            chatId = msg.roomId,
            messageId = msg.id,
            ts = parseIsoMsOrNow(msg.createdAt),
            preview = previewText.take(200),
            senderId = msg.senderId,
            senderName = msg.senderName,
        )

        // Пропущенный звонок во ВХОДЯЩЕМ сообщении (не своё, не повторная доставка) — вызываем hook.
        if (wasMissing && msg.mediaType == "call") {
            // A call message without a call object, or with isMissed false, triggers nothing.
            val call = msg.call
            if (call != null && call.isMissed && myUserId.isNotEmpty() && msg.senderId != myUserId) {
                // runCatching wraps the suspend hook, so a hook failure is logged as a warning
                // here and never reaches dispatch's failure path.
                runCatching { onMissedCallMessage(msg) }.onFailure { e ->
                    logger.w(TAG, "event=sync_missed_call_hook_failed msg_id=${msg.id.take(8)} err_type=${e::class.java.simpleName}")
                }
            }
        }
    }

    // Deletion needs at least one id in message_ids that reads as a string. A missing field, a
    // non-array value or an array with no readable entries is logged and skipped.
    private suspend fun handleMessagesDeleted(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val ids = readStringArrayField(payload, "message_ids")
        if (ids.isEmpty()) {
            logger.w(TAG, "event=sync_dispatch_delete_skip reason=empty_ids event_id=${ev.event_id}")
            return
        }
        writer.markDeleted(ids)
    }

    /**
     * room_cleared — удаляем все сообщения чата локально.
     */
    private suspend fun handleRoomCleared(ev: SyncApi.SyncEvent) {
        // The payload must be present even though only room_id is read from it. The envelope's
        // room_id is used only when the payload field is absent, null or unreadable. An empty
        // string in the payload is not replaced by it and leads to the skip below.
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        if (roomId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_room_clear_skip reason=empty_room_id event_id=${ev.event_id}")
            return
        }
        writer.deleteByChat(roomId)
    }

    // Uses the same room_id lookup and envelope fallback as handleRoomCleared; the handlers below
    // repeat this pattern.
    private suspend fun handleMessageStatus(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        if (roomId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_message_status_skip reason=empty_room_id event_id=${ev.event_id}")
            return
        }
        val ids = readStringArrayField(payload, "message_ids")
        if (ids.isEmpty()) {
            logger.w(TAG, "event=sync_dispatch_message_status_skip reason=empty_ids event_id=${ev.event_id}")
            return
        }
        val statusName = readStringField(payload, "status").orEmpty()
        // The mapping is case-insensitive. Any other or missing status falls back to code 1, while
        // the lowercased original name, empty when missing, is still passed to the writer.
        // Example: "Delivered" gives code 2 and "delivered"; "seen" gives code 1 and "seen".
        val statusCode = when (statusName.lowercase()) {
            "sending" -> 0
            "sent" -> 1
            "delivered" -> 2
            "read" -> 3
            "failed" -> -1
            else -> 1
        }
        writer.applyStatusUpdateForRoom(roomId, ids, statusCode, statusName.lowercase())
        // Для 'read' дополнительно применяем read-receipt; если читал сам текущий пользователь
        // (actor_user_id == self), обнуляем unread комнаты и вызываем hook.
        if (statusName.equals("read", ignoreCase = true)) {
            // The receipt is applied by message ids no matter who read them. Only the unread reset
            // below is limited to the current user.
            writer.applyReadReceipt(ids)
            val actorId = readStringField(payload, "actor_user_id")
            val normalizedActor = actorId
            val selfId = runCatching { currentUserIdProvider() }.getOrNull()
            // Both ids must be non-empty and equal, so a provider that throws yields null and
            // skips the reset. A failure inside the hook is swallowed without a log line.
            if (!normalizedActor.isNullOrEmpty() && !selfId.isNullOrEmpty() && normalizedActor == selfId) {
                writer.setUnreadCount(roomId, 0)
                runCatching { onSelfReadAdvanced(roomId) }
            }
        }
    }

    /**
     * read_state_advanced — read-cursor пользователя продвинулся (например, на другом устройстве).
     * Применяет last_read_message_id, обнуляет unread и вызывает hook.
     * Гейт: payload.user_id == self.
     */
    private suspend fun handleReadStateAdvanced(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        if (roomId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_read_state_skip reason=empty_room_id event_id=${ev.event_id}")
            return
        }
        val userId = readStringField(payload, "user_id")
        val lastReadMessageId = readStringField(payload, "last_read_message_id")
        if (userId.isNullOrEmpty() || lastReadMessageId.isNullOrEmpty()) {
            logger.w(
                TAG,
                "event=sync_dispatch_read_state_skip reason=missing_required event_id=${ev.event_id}",
            )
            return
        }
        val myUserId = runCatching { currentUserIdProvider() }.getOrNull()
        // Events for other users, or arriving with no known current user, return without a log
        // line, so dispatch still records them as ok.
        if (myUserId.isNullOrEmpty() || myUserId != userId) {
            return
        }
        // Without a ChatDao the read mark is skipped, but the unread count is still zeroed and the
        // hook still runs.
        chatDao?.applyReadMark(roomId, lastReadMessageId)
        writer.setUnreadCount(roomId, 0)
        // Hook failures are swallowed, and the applied log below is written anyway.
        runCatching { onSelfReadAdvanced(roomId) }
        logger.i(
            TAG,
            "event=sync_dispatch_read_state_applied room_id=$roomId msg_id=${lastReadMessageId.take(8)}",
        )
    }

    /**
     * read_receipt_visibility — изменилась видимость read-receipts в комнате.
     * Применяется для текущего пользователя; события, инициированные им самим
     * (actor_user_id == self), игнорируются.
     */
    private suspend fun handleReadReceiptVisibility(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        if (roomId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_read_receipt_vis_skip reason=empty_room_id event_id=${ev.event_id}")
            return
        }
        // hidden is required. A string primitive is parsed by its text, so "true" in any case
        // gives true and any other text gives false rather than a skip.
        val hidden = readBooleanField(payload, "hidden")
        if (hidden == null) {
            logger.w(
                TAG,
                "event=sync_dispatch_read_receipt_vis_skip reason=missing_hidden event_id=${ev.event_id}",
            )
            return
        }
        val actorUserId = readStringField(payload, "actor_user_id")
        // A missing or unreadable last_read_seq becomes 0, and that 0 is passed to both the writer
        // and the hook.
        val lastReadSeq = readLongField(payload, "last_read_seq") ?: 0L
        val myUserId = runCatching { currentUserIdProvider() }.getOrNull()
        if (myUserId.isNullOrEmpty()) {
            logger.w(
                TAG,
                "event=sync_dispatch_read_receipt_vis_skip reason=no_current_user event_id=${ev.event_id}",
            )
            return
        }
        // Собственное изменение (actor == self) игнорируем.
        if (!actorUserId.isNullOrEmpty() && actorUserId == myUserId) {
            logger.i(
                TAG,
                "event=sync_dispatch_read_receipt_vis_self_ignore room_id=${roomId.take(8)}",
            )
            return
        }
        // The change is stored against the current user's id, not actor_user_id. The hook below is
        // not wrapped in runCatching, so if it throws, the writer call has already run and
        // dispatch logs the event as failed.
        writer.applyReadReceiptVisibility(roomId, myUserId, hidden, lastReadSeq)
        onReadReceiptVisibilityChanged(roomId, hidden, lastReadSeq)
        logger.i(
            TAG,
            "event=sync_dispatch_read_receipt_vis_applied room_id=${roomId.take(8)} " +
                "hidden=$hidden last_read_seq=$lastReadSeq",
        )
    }

    /**
     * Реакция через WS. action по умолчанию "add". Реакции этого же аккаунта
     * (например, с другого устройства) помечаем isMine=true.
     */
    private suspend fun handleReaction(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val messageId = readStringField(payload, "message_id")
        val userId = readStringField(payload, "user_id")
        val emoji = readStringField(payload, "emoji")
        if (messageId.isNullOrEmpty() || userId.isNullOrEmpty() || emoji.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_reaction_skip reason=missing_required event_id=${ev.event_id}")
            return
        }
        val userName = readStringField(payload, "user_name")
        // action is lowercased, and any value other than the default reaches the writer unchecked.
        val action = (readStringField(payload, "action") ?: "add").lowercase()
        val myUserId = runCatching { currentUserIdProvider() }.getOrNull()
        // A provider failure or an unknown user marks every reaction isMine=false. The comparison
        // is an exact match on the user id.
        val isMine = myUserId != null && myUserId == userId
        writer.applyWsReaction(messageId, userId, userName, emoji, action, isMine)
    }

    /** Реакции на сообщениях помечаются просмотренными. */
    private suspend fun handleReactionView(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val messageIds = readStringArrayField(payload, "message_ids")
        // As with deletions, entries that are not readable as strings are dropped, and an empty
        // result is skipped.
        if (messageIds.isEmpty()) {
            logger.w(TAG, "event=sync_dispatch_reaction_view_skip reason=empty_ids event_id=${ev.event_id}")
            return
        }
        writer.markReactionsViewed(messageIds)
    }

    /** Голос в опросе: обновляет число голосов по вариантам и общее число проголосовавших. */
    private suspend fun handlePollVote(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        // Parse failures are caught here, unlike in handleMessage, so a malformed vote is logged
        // as a skip and dispatch still reports ok.
        val parsed = runCatching {
            gson.fromJson(payload, WSPollVotePayload::class.java)
        }.getOrNull()
        if (parsed == null || parsed.messageId.isEmpty()) {
            logger.w(TAG, "event=sync_dispatch_poll_vote_skip reason=bad_payload event_id=${ev.event_id}")
            return
        }
        // Each option id maps to its voter count; if two options share an id, the later one wins.
        // The last argument to applyPollVote is null on this path.
        val voters = parsed.optionsOrEmpty.associate { it.id to it.voterCount }
        writer.applyPollVote(parsed.messageId, voters, parsed.totalVoterCount, null)
    }

    /** Переключение checklist-пункта. */
    private suspend fun handleChecklistToggle(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val parsed = runCatching {
            gson.fromJson(payload, WSChecklistItemPayload::class.java)
        }.getOrNull()
        if (parsed == null || parsed.messageId.isEmpty()) {
            logger.w(TAG, "event=sync_dispatch_checklist_item_skip reason=bad_payload event_id=${ev.event_id}")
            return
        }
        // The parsed item goes to the writer unchanged; none of its fields are checked here.
        writer.applyChecklistToggle(parsed.messageId, parsed.item)
    }

    /** Новый участник в чате. Payload: `{room_id, user_id, target_name?, accept_state?}`. */
    private suspend fun handleMemberAdded(ev: SyncApi.SyncEvent) {
        // The write itself goes through writer, but ChatDao is needed to read the current member
        // list. Without it the event is skipped before the payload is even read.
        val dao = chatDao ?: run {
            logger.w(TAG, "event=sync_dispatch_member_added_skip reason=no_chat_dao event_id=${ev.event_id}")
            return
        }
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        val userId = readStringField(payload, "user_id")
        if (roomId.isNullOrEmpty() || userId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_member_added_skip reason=missing_required event_id=${ev.event_id}")
            return
        }
        val targetName = readStringField(payload, "target_name").orEmpty()
        // accept_state defaults to accepted when absent or null.
        val acceptState = readStringField(payload, "accept_state") ?: "accepted"

        val entity = dao.getById(roomId)
        val current: MutableList<ru.selnenor.chat.core.model.ChatMember> =
            entity?.membersJson?.let {
                // A missing chat row, null membersJson or JSON that fails to parse all start from
                // an empty list. In that case the rewritten JSON holds only this member.
                runCatching { gson.fromJson<List<ru.selnenor.chat.core.model.ChatMember>>(it, chatMemberListType) }.getOrNull()?.toMutableList()
            } ?: mutableListOf()
        // Only the first member with this userId is touched. An existing member keeps name, role
        // and the other fields and gets only the new acceptState, so target_name is ignored for
        // them.
        val existingIdx = current.indexOfFirst { it.userId == userId }
        val updated = if (existingIdx >= 0) {
            current[existingIdx].copy(acceptState = acceptState)
        } else {
            // A new member gets placeholder profile fields. A blank target_name falls back to the
            // first 8 characters of userId, so "a1b2c3d4e5" becomes "a1b2c3d4". joinedAt is the
            // current instant as an ISO-8601 string.
            ru.selnenor.chat.core.model.ChatMember(
                userId = userId,
                name = targetName.ifBlank { userId.take(8) },
                email = "",
                avatarUrl = "",
                role = "member",
                userRole = "parent",
                isOnline = false,
                joinedAt = java.time.Instant.now().toString(),
                acceptState = acceptState,
            )
        }
        if (existingIdx >= 0) current[existingIdx] = updated else current.add(updated)
        // The whole list is reserialized and written, even when the existing member already had
        // the same acceptState.
        val newJson = gson.toJson(current)
        writer.applyMembersJson(roomId, newJson)
    }

    /** Участник покинул/исключён. Payload: `{room_id, user_id}`. */
    private suspend fun handleMemberRemoved(ev: SyncApi.SyncEvent) {
        val dao = chatDao ?: run {
            logger.w(TAG, "event=sync_dispatch_member_removed_skip reason=no_chat_dao event_id=${ev.event_id}")
            return
        }
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        val userId = readStringField(payload, "user_id")
        if (roomId.isNullOrEmpty() || userId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_member_removed_skip reason=missing_required event_id=${ev.event_id}")
            return
        }
        // Unlike member_added, a missing row, null membersJson or unparseable JSON ends the
        // handler without writing.
        val entity = dao.getById(roomId) ?: return
        val current = entity.membersJson?.let {
            runCatching { gson.fromJson<List<ru.selnenor.chat.core.model.ChatMember>>(it, chatMemberListType) }.getOrNull()
        } ?: return
        val filtered = current.filterNot { it.userId == userId }
        // Every entry with this userId is removed. When none matched, the sizes are equal and no
        // write happens.
        if (filtered.size == current.size) return
        // Removing the last member stores null rather than an empty JSON array.
        val newJson = if (filtered.isEmpty()) null else gson.toJson(filtered)
        writer.applyMembersJson(roomId, newJson)
    }

    /** room_updated — переименование, разрешённые реакции, TTL авто-удаления. Payload: `{room_id, name?, ...}`. */
    private suspend fun handleRoomUpdated(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        if (roomId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_room_updated_skip reason=empty_room_id event_id=${ev.event_id}")
            return
        }
        val name = readStringField(payload, "name")
        // An absent, null or empty name leaves the stored name unchanged, so room_updated cannot
        // clear it.
        if (!name.isNullOrEmpty()) {
            writer.applyRoomRename(roomId, name)
        }
        // Разрешённые реакции комнаты: применяются только при явном флаге
        // `allowed_reactions_changed`. Отсутствующий или не-массив `allowed_reactions` = null (сброс).
        val allowedChanged = readBooleanField(payload, "allowed_reactions_changed")
        // A missing, null or false flag leaves reactions untouched. A true flag implies the
        // payload is a JSON object, since readBooleanField returns null otherwise, so asJsonObject
        // below does not throw.
        if (allowedChanged == true) {
            val allowedElem = payload.asJsonObject.get("allowed_reactions")
            val allowedList = if (allowedElem != null && !allowedElem.isJsonNull && allowedElem.isJsonArray) {
                // Entries that cannot be read as strings are dropped, so ["👍", {}] yields ["👍"].
                // An array whose entries all fail yields an empty list, which differs from the
                // null reset.
                allowedElem.asJsonArray.mapNotNull { runCatching { it.asString }.getOrNull() }
            } else {
                null
            }
            // The rename above has already been applied when this hook runs. If the hook throws,
            // the handler ends and the TTL part below is not processed.
            onRoomAllowedReactionsChanged(roomId, allowedList)
            logger.i(
                TAG,
                "event=sync_dispatch_room_allowed_reactions_applied room_id=$roomId reset=${allowedList == null} count=${allowedList?.size ?: -1}",
            )
        }
        // TTL авто-удаления: применяется только при явном флаге `auto_delete_ttl_changed`.
        val ttlChanged = readBooleanField(payload, "auto_delete_ttl_changed")
        if (ttlChanged == true) {
            // A missing, null or non-integer auto_delete_ttl is passed as null, and the log prints
            // null as 0.
            val ttl = readIntField(payload, "auto_delete_ttl")
            onRoomAutoDeleteChanged(roomId, ttl)
            logger.i(
                TAG,
                "event=sync_dispatch_room_auto_delete_applied room_id=$roomId ttl=${ttl ?: 0}",
            )
        }
    }

    /** chat_pin_changed — чат закреплён/откреплён.
     * Payload: {room_id, pinned_order}. pinned_order = null → unpin. */
    private suspend fun handleChatPinChanged(ev: SyncApi.SyncEvent) {
        // The payload is checked before the DAO, so a null payload returns silently even without a
        // ChatDao. The pin is written through ChatDao directly, not through the writer.
        val payload = ev.payload ?: return
        val dao = chatDao ?: run {
            logger.w(TAG, "event=sync_dispatch_chat_pin_skip reason=no_chat_dao event_id=${ev.event_id}")
            return
        }
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        if (roomId.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_chat_pin_skip reason=empty_room_id event_id=${ev.event_id}")
            return
        }
        // A value that cannot be read as an Int, such as a non-numeric string, is also treated as
        // null and unpins the chat.
        val pinnedOrder = readIntField(payload, "pinned_order")  // null = unpin
        dao.applyPinnedOrder(roomId, pinnedOrder)
        logger.i(
            TAG,
            "event=sync_dispatch_chat_pin_applied room_id=$roomId pinned_order=${pinnedOrder ?: "null"}",
        )
    }

    /** Изменение accept_state участника чата. Payload: `{room_id, user_id, accept_state}`. */
    private suspend fun handleRoomAcceptStateChanged(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val roomId = readStringField(payload, "room_id") ?: ev.room_id
        val acceptState = readStringField(payload, "accept_state")
        if (roomId.isNullOrEmpty() || acceptState.isNullOrEmpty()) {
            logger.w(TAG, "event=sync_dispatch_accept_state_skip reason=missing_required event_id=${ev.event_id}")
            return
        }
        // Гейт: реагируем ТОЛЬКО на собственный accept/reject, чужие state'ы игнорируем.
        val actorUserId = readStringField(payload, "user_id")
        val myUserId = runCatching { currentUserIdProvider() }.getOrNull()
        // A provider failure or an unknown user gives null, which never equals a non-empty actor
        // id, so the event is ignored without a log line.
        if (actorUserId.isNullOrEmpty() || actorUserId != myUserId) return
        writer.applyMyAcceptState(roomId, acceptState)
        logger.i(
            TAG,
            "event=sync_dispatch_accept_state_applied room_id=$roomId state=$acceptState",
        )
    }

    /**
     * WS-событие `voice_transcribed`. Payload: `{message_id, text}`.
     * При отсутствии message_id или text событие пропускается с warning.
     */
    private suspend fun handleVoiceTranscribed(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val messageId = readStringField(payload, "message_id")
        val text = readStringField(payload, "text")
        if (messageId.isNullOrEmpty() || text.isNullOrEmpty()) {
            logger.w(
                TAG,
                "event=sync_dispatch_voice_transcribed_skip reason=missing_required event_id=${ev.event_id}",
            )
            return
        }
        // The transcript is stored first. The hook runs after the write and is not wrapped, so if
        // it throws, dispatch logs the event as failed.
        writer.updateVoiceTranscript(messageId, text)
        onVoiceTranscribed(messageId, text)
    }

    /**
     * WS-событие `message_translated`. Payload: `{message_id, target_lang, text, source_lang?}`.
     */
    private suspend fun handleMessageTranslated(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val messageId = readStringField(payload, "message_id")
        val targetLang = readStringField(payload, "target_lang")
        val text = readStringField(payload, "text")
        // source_lang is optional and passed as is, without lowercasing; an empty string stays
        // empty rather than becoming null.
        val sourceLang = readStringField(payload, "source_lang")
        if (messageId.isNullOrEmpty() || targetLang.isNullOrEmpty() || text.isNullOrEmpty()) {
            logger.w(
                TAG,
                "event=sync_dispatch_message_translated_skip reason=missing_required event_id=${ev.event_id}",
            )
            return
        }
        // target_lang передаётся в нижнем регистре; в БД ничего не пишем — только hook.
        onMessageTranslated(messageId, targetLang.lowercase(), text, sourceLang)
    }

    /**
     * user_emoji_status_changed: для себя — hook [onEmojiStatusChanged], для собеседника —
     * обновление emojiStatus в membersJson всех его комнат.
     */
    private suspend fun handleEmojiStatusChanged(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val payloadUserId = readStringField(payload, "user_id")
        val selfUserId = runCatching { currentUserIdProvider() }.getOrNull()
        // Without a known current user the event cannot be told apart as self or peer, so it is
        // skipped rather than treated as a peer change.
        if (payloadUserId.isNullOrEmpty() || selfUserId.isNullOrEmpty()) {
            logger.w(
                TAG,
                "event=sync_dispatch_emoji_skip reason=missing_ids " +
                    "payload_uid=${payloadUserId?.take(8) ?: "null"} " +
                    "self_known=${!selfUserId.isNullOrEmpty()}",
            )
            return
        }
        if (payloadUserId == selfUserId) {
            onEmojiStatusChanged(payload)
            return
        }
        handlePeerEmojiStatusChanged(payload, payloadUserId)
    }

    /**
     * subscription_changed: для себя — hook [onSubscriptionChanged], для собеседника —
     * обновление isPremium в membersJson всех его комнат.
     */
    private suspend fun handleSubscriptionChanged(ev: SyncApi.SyncEvent) {
        val payload = ev.payload ?: return
        val payloadUserId = readStringField(payload, "user_id")
        val selfUserId = runCatching { currentUserIdProvider() }.getOrNull()
        if (payloadUserId.isNullOrEmpty() || selfUserId.isNullOrEmpty()) {
            logger.w(
                TAG,
                "event=sync_dispatch_subscription_skip reason=missing_ids " +
                    "payload_uid=${payloadUserId?.take(8) ?: "null"} " +
                    "self_known=${!selfUserId.isNullOrEmpty()}",
            )
            return
        }
        if (payloadUserId == selfUserId) {
            // onSubscriptionChanged is a plain function, not a suspend one, and receives the whole
            // payload.
            onSubscriptionChanged(payload)
            return
        }
        handlePeerPremiumChanged(payload, payloadUserId)
    }

    /**
     * Обновляет emojiStatus собеседника в membersJson каждой комнаты, где он участник.
     * Запись выполняется только при фактическом изменении.
     */
    private suspend fun handlePeerEmojiStatusChanged(payload: JsonElement, peerUserId: String) {
        val dao = chatDao ?: run {
            logger.w(TAG, "event=sync_dispatch_peer_emoji_skip reason=no_chat_dao user_id=$peerUserId")
            return
        }
        // A missing or null emoji_status becomes empty and then null below, which clears the
        // status. Example: a member with status "🔥" and a payload without emoji_status is
        // rewritten with null; a member whose status is already null is skipped.
        val emoji = readStringField(payload, "emoji_status").orEmpty()
        // Each room returned here is still parsed and searched. Rooms with null or unparseable
        // JSON, or without the user, are skipped.
        val rooms = dao.findRoomsContainingUser(peerUserId)
        if (rooms.isEmpty()) {
            logger.i(TAG, "event=peer_emoji_no_rooms peer_user_id=$peerUserId")
            return
        }
        var updated = 0
        for (entity in rooms) {
            val raw = entity.membersJson ?: continue
            val members = runCatching { gson.fromJson<List<ChatMember>>(raw, chatMemberListType) }
                .getOrNull() ?: continue
            val idx = members.indexOfFirst { it.userId == peerUserId }
            if (idx < 0) continue
            val prev = members[idx]
            val nextStatus = emoji.ifEmpty { null }
            // Skip no-op update — статус уже такой.
            if (prev.emojiStatus == nextStatus) continue
            val nextMembers = members.toMutableList().apply {
                // Only the first matching member in each room is updated.
                this[idx] = prev.copy(emojiStatus = nextStatus)
            }
            writer.applyMembersJson(entity.id, gson.toJson(nextMembers))
            updated++
        }
        logger.i(
            TAG,
            "event=peer_emoji_applied peer_user_id=$peerUserId emoji=$emoji " +
                "rooms_total=${rooms.size} rooms_updated=$updated",
        )
    }

    /**
     * Обновляет isPremium собеседника в membersJson каждой комнаты, где он участник.
     * Запись выполняется только при фактическом изменении.
     */
    private suspend fun handlePeerPremiumChanged(payload: JsonElement, peerUserId: String) {
        val dao = chatDao ?: run {
            logger.w(TAG, "event=sync_dispatch_peer_premium_skip reason=no_chat_dao user_id=$peerUserId")
            return
        }
        // Only a value that reads as true counts. A missing, null or unreadable is_premium yields
        // false, and such an event clears isPremium for the peer.
        val isPremium = readBooleanField(payload, "is_premium") == true
        val rooms = dao.findRoomsContainingUser(peerUserId)
        if (rooms.isEmpty()) {
            logger.i(
                TAG,
                "event=peer_premium_no_rooms peer_user_id=$peerUserId is_premium=$isPremium",
            )
            return
        }
        var updated = 0
        for (entity in rooms) {
            val raw = entity.membersJson ?: continue
            val members = runCatching { gson.fromJson<List<ChatMember>>(raw, chatMemberListType) }
                .getOrNull() ?: continue
            val idx = members.indexOfFirst { it.userId == peerUserId }
            if (idx < 0) continue
            val prev = members[idx]
            if (prev.isPremium == isPremium) continue  // skip no-op update
            val nextMembers = members.toMutableList().apply {
                this[idx] = prev.copy(isPremium = isPremium)
            }
            writer.applyMembersJson(entity.id, gson.toJson(nextMembers))
            updated++
        }
        logger.i(
            TAG,
            "event=peer_premium_applied peer_user_id=$peerUserId is_premium=$isPremium " +
                "rooms_total=${rooms.size} rooms_updated=$updated",
        )
    }

    // The field readers share one contract. A non-object payload, a missing key or a JSON null
    // gives null, and a value of the wrong shape is caught and gives null instead of throwing.
    // Numbers and booleans read as strings come back as their text, so 42 gives "42".
    private fun readStringField(payload: JsonElement, key: String): String? {
        if (!payload.isJsonObject) return null
        val v = payload.asJsonObject.get(key) ?: return null
        if (v.isJsonNull) return null
        return runCatching { v.asString }.getOrNull()
    }

    // A numeric string such as "12" reads as 12, while "abc" gives null.
    private fun readIntField(payload: JsonElement, key: String): Int? {
        if (!payload.isJsonObject) return null
        val v = payload.asJsonObject.get(key) ?: return null
        if (v.isJsonNull) return null
        return runCatching { v.asInt }.getOrNull()
    }

    // Same contract as readIntField, widened to Long for sequence values.
    private fun readLongField(payload: JsonElement, key: String): Long? {
        if (!payload.isJsonObject) return null
        val v = payload.asJsonObject.get(key) ?: return null
        if (v.isJsonNull) return null
        return runCatching { v.asLong }.getOrNull()
    }

    // A JSON boolean reads directly. Other primitives are parsed by their text, so only "true" in
    // any case gives true.
    private fun readBooleanField(payload: JsonElement, key: String): Boolean? {
        if (!payload.isJsonObject) return null
        val v = payload.asJsonObject.get(key) ?: return null
        if (v.isJsonNull) return null
        return runCatching { v.asBoolean }.getOrNull()
    }

    // Unlike the other readers, this returns an empty list instead of null. A non-array value
    // counts as missing, and elements that cannot be read as strings are dropped.
    private fun readStringArrayField(payload: JsonElement, key: String): List<String> {
        if (!payload.isJsonObject) return emptyList()
        val arr = payload.asJsonObject.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return arr.mapNotNull { runCatching { it.asString }.getOrNull() }
    }

    // Because runCatching is inline, a return inside it leaves the whole function, and a parse
    // failure ends only that attempt. Instant.parse handles the UTC form ending in Z, and
    // OffsetDateTime covers an explicit offset such as +03:00. A blank or unparseable value is
    // logged and replaced by the current time.
    private fun parseIsoMsOrNow(iso: String): Long {
        if (iso.isNotBlank()) {
            runCatching { return Instant.parse(iso).toEpochMilli() }
            runCatching { return OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        }
        logger.w(TAG, "event=iso_parse_fallback_now iso=${iso.take(40)}")
        return System.currentTimeMillis()
    }

    companion object {
        /**
         * Log tag shared by every line this class writes.
         */
        private const val TAG = "SyncDispatch"
    }
}
