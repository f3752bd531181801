/*
 * Applies server events and local send results to the Room chat cache, merging each write with
 * what is already stored. Message writes go through upsert helpers that then apply any status
 * update buffered for that server id and widen the chat's cached seq range, creating the
 * chat-state row only when its chat row exists. Status updates for server ids not yet cached wait
 * in an in-memory map of bounded size until that message is written. Chat upserts are merged with
 * the stored row by last-message timestamp, and deletions recompute a chat's last message from the
 * rows that are left. Multi-step writes run in Room transactions, and runInTransaction lets
 * callers group several calls into one.
 */
package ru.selnenor.chat.core.database

import androidx.room.withTransaction
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.dao.AttachmentDao
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.ChatStateDao
import ru.selnenor.chat.core.database.dao.MessageDao
import ru.selnenor.chat.core.database.dao.MessageReactionDao
import ru.selnenor.chat.core.database.dao.MessageTranslationDao
import ru.selnenor.chat.core.database.dao.SyncStateDao
import ru.selnenor.chat.core.database.entity.AttachmentEntity
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.database.entity.ChatStateEntity
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.database.entity.MessageReactionEntity
import ru.selnenor.chat.core.database.entity.MessageTranslationEntity
import ru.selnenor.chat.core.database.entity.SyncStateEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.Checklist
import ru.selnenor.chat.core.model.ChecklistItem
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.Poll
import ru.selnenor.chat.core.repository.MessagesFlow

/**
 * The one writer of the chat cache: messages with their attachments, reactions and translations,
 * chats, and the sync and chat-state cursors, each with the merge rules it needs.
 */
class MessageWriter(
    private val db: AppChatDatabase,
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
) {
    /**
     * Each DAO getter asks the database again on every access instead of holding a reference;
     * chatDao is internal so code in the same module can read chats directly.
     */
    private val messageDao: MessageDao get() = db.messageDao()
    internal val chatDao: ChatDao get() = db.chatDao()
    private val attachmentDao: AttachmentDao get() = db.attachmentDao()
    private val chatStateDao: ChatStateDao get() = db.chatStateDao()
    private val syncStateDao: SyncStateDao get() = db.syncStateDao()
    private val reactionDao: MessageReactionDao get() = db.messageReactionDao()
    private val translationDao: MessageTranslationDao get() = db.messageTranslationDao()

    /**
     * Lets a caller group several writer calls into one Room transaction; the withTransaction
     * blocks used inside this class join the outer transaction rather than committing on their
     * own.
     */
    suspend fun <T> runInTransaction(block: suspend () -> T): T = db.withTransaction(block)

    /**
     * Writes the row, then applies any status that arrived before the message did, then widens the
     * chat's cached range; widenCached ignores seq 0 and the pending seq.
     */
    suspend fun upsertMessage(msg: MessageEntity) {
        messageDao.upsertFromServer(msg)
        msg.serverId?.let { drainStatusBumpFor(it) }
        widenCached(msg.chatId, msg.serverSeq)
    }

    /**
     * Keeps a known server seq from being lost when an update carries none: an incoming seq of 0
     * for a row stored with seq 42 is written as 42. Any positive incoming seq goes straight
     * through.
     */
    suspend fun upsertMessageGuarded(msg: MessageEntity) {
        if (msg.serverSeq > 0L) {
            upsertMessage(msg)
            return
        }

        // A failed lookup counts as no existing row, so the write still happens with the incoming
        // seq.
        val existing = try {
            messageDao.findByServerId(msg.serverId ?: "")
        } catch (_: Throwable) {
            null
        }
        if (existing != null && existing.serverSeq > 0L) {
            val idShort = msg.serverId?.take(8) ?: "null"
            logger.i(
                "MsgWriter",
                "event=upsert_seq_preserved server_id=$idShort incoming_seq=0 keep_existing_seq=${existing.serverSeq}",
            )
            upsertMessage(msg.copy(serverSeq = existing.serverSeq))
            return
        }

        upsertMessage(msg)
    }

    /**
     * Writes the message and replaces its attachment set in one transaction, so readers never see
     * the new row with old or half-written attachments. Returns the assigned row id; when it is
     * not positive, attachments and the cached range are left alone.
     */
    suspend fun upsertMessageWithAttachments(msg: MessageEntity, attachments: List<AttachmentEntity>): Long {
        val rowId = db.withTransaction {
            val assigned = messageDao.upsertFromServerReturningRowId(msg)
            if (assigned > 0L) {
                // The attachment list is replaced as a whole: old rows go first, and an empty list
                // leaves the message with none.
                attachmentDao.deleteByMessageRowId(assigned)
                if (attachments.isNotEmpty()) {
                    // Incoming attachments are re-pointed at the row id the upsert just returned,
                    // whatever messageRowId they arrived with.
                    attachmentDao.insertAll(attachments.map { it.copy(messageRowId = assigned) })
                }
                widenCached(msg.chatId, msg.serverSeq)
            }
            assigned
        }
        // The buffered status is applied after the transaction commits, when the message row can
        // be found by its server id.
        msg.serverId?.let { drainStatusBumpFor(it) }
        return rowId
    }

    /**
     * Batch form of upsertMessage: one DAO call for the rows, a status drain per server id, then
     * one range widening per chat using its highest seq, e.g. seqs 5 and 9 in one chat widen it up
     * to 9.
     */
    suspend fun upsertMessages(msgs: List<MessageEntity>) {
        if (msgs.isEmpty()) return
        messageDao.upsertFromServerBatch(msgs)
        for (msg in msgs) {
            msg.serverId?.let { drainStatusBumpFor(it) }
        }
        msgs.groupBy { it.chatId }.forEach { (chatId, list) ->
            widenCached(chatId, list.maxOf { it.serverSeq })
        }
    }

    /**
     * Inserts a local row for a message being sent, before the server has given it an id;
     * Long.MAX_VALUE is the pending seq, which widenCached skips.
     */
    suspend fun insertPendingSend(pending: MessageEntity): Long {
        require(pending.serverId == null) { "pending send must have serverId == null" }
        require(pending.serverSeq == Long.MAX_VALUE) { "pending send must have serverSeq = PENDING_SEQ" }
        val ids = messageDao.insertIgnore(listOf(pending))
        // Room returns -1 for a row that insert-ignore skipped, so a repeated clientId falls back
        // to the row id of the row already stored, or -1 when none is found.
        ids.firstOrNull()?.takeIf { it > 0L }?.let { return it }
        return messageDao.findRowIdByClientId(pending.clientId) ?: -1L
    }

    /**
     * Preconditions are the reverse of insertPendingSend: the ack must hold the server id and a
     * real seq, after which the same steps as upsertMessage follow.
     */
    suspend fun markSendAcked(acked: MessageEntity) {
        require(acked.serverId != null) { "ack must carry serverId" }
        require(acked.serverSeq != Long.MAX_VALUE) { "ack must carry a real serverSeq" }
        messageDao.upsertFromServer(acked)
        acked.serverId?.let { drainStatusBumpFor(it) }
        widenCached(acked.chatId, acked.serverSeq)
    }

    /**
     * Send state is set by clientId because a failed or retried send has no server id yet.
     */
    suspend fun markSendFailed(clientId: String) {
        messageDao.updateStatusByClientId(clientId, status = -1)
    }

    suspend fun markSendRetrying(clientId: String) {
        messageDao.updateStatusByClientId(clientId, status = 0)
    }

    /**
     * Удалить локально-only pending row.
     * No-op если сообщение уже получило serverId (ack прошёл).
     */
    suspend fun deleteLocalPending(clientId: String) {
        val rowId = messageDao.findRowIdByClientId(clientId) ?: return
        val entity = messageDao.findByRowId(rowId) ?: return
        if (entity.serverId != null) return // отправлено — не трогаем
        attachmentDao.deleteByMessageRowId(rowId)
        messageDao.deleteByRowId(rowId)
    }

    /**
     * Sets the reaction-viewed flag for the given messages; an empty list skips the query.
     */
    suspend fun markReactionsViewed(serverIds: List<String>) {
        if (serverIds.isEmpty()) return
        messageDao.updateReactionViewedByServerIds(serverIds, value = true)
    }

    suspend fun markReactionsUnviewed(serverIds: List<String>) {
        if (serverIds.isEmpty()) return
        messageDao.updateReactionViewedByServerIds(serverIds, value = false)
    }

    /**
     * Merges a vote update into the poll JSON stored on the message. Options missing from
     * optionVoterCounts keep their count, and a null myVotedOptionIds keeps the stored choice.
     */
    suspend fun applyPollVote(
        messageServerId: String,
        optionVoterCounts: Map<String, Int>,
        totalVoterCount: Int,
        myVotedOptionIds: List<String>? = null,
    ) {
        // A message that is not cached, has no poll, or whose poll JSON does not parse is left
        // unchanged.
        val entity = messageDao.findByServerId(messageServerId) ?: return
        val pollJson = entity.pollJson ?: return
        val current = runCatching { pollGson.fromJson(pollJson, Poll::class.java) }.getOrNull() ?: return
        val updatedOptions = current.optionsOrEmpty.map { option ->
            val newCount = optionVoterCounts[option.id]
            if (newCount != null) option.copy(voterCount = newCount) else option
        }
        val updated = current.copy(
            options = updatedOptions,
            totalVoterCount = totalVoterCount,
            myVotedOptionIds = myVotedOptionIds ?: current.myVotedOptionIds,
        )
        messageDao.updatePollJsonByServerId(messageServerId, pollGson.toJson(updated))
    }

    /**
     * Replaces the checklist item with the same id by the incoming one; an id not found in the
     * stored list changes nothing, since the item is not appended.
     */
    suspend fun applyChecklistToggle(messageServerId: String, item: ChecklistItem) {
        val entity = messageDao.findByServerId(messageServerId) ?: return
        val checklistJson = entity.checklistJson ?: return
        val current = runCatching { pollGson.fromJson(checklistJson, Checklist::class.java) }.getOrNull() ?: return
        val updatedItems = current.itemsOrEmpty.map { existing ->
            if (existing.id == item.id) item else existing
        }
        messageDao.updateChecklistJsonByServerId(
            messageServerId,
            pollGson.toJson(current.copy(items = updatedItems)),
        )
    }

    /**
     * The ids already cached are read before the update; the rest are buffered so the status can
     * be applied when their message arrives.
     */
    suspend fun applyStatusUpdate(serverIds: List<String>, status: Int) {
        if (serverIds.isEmpty()) return
        val existing = messageDao.findExistingServerIds(serverIds).toHashSet()
        messageDao.updateStatusByServerIdsMonotonic(serverIds, status)
        for (id in serverIds) {
            if (id !in existing) bumpPendingStatus(id, status)
        }
    }

    suspend fun applyReadReceipt(serverIds: List<String>) {
        if (serverIds.isEmpty()) return
        messageDao.updateReadStateByServerIds(serverIds, readState = 1)
    }

    suspend fun incrementReplyCount(parentServerId: String) {
        messageDao.incrementReplyCount(parentServerId)
    }

    /**
     * Returns the count reported by the DAO, after the last message of any affected chat has been
     * recomputed.
     */
    suspend fun markDeleted(serverIds: List<String>): Int {
        if (serverIds.isEmpty()) return 0
        val n = messageDao.markDeletedByServerIds(serverIds)
        recomputeChatLastMessageIfNeeded(serverIds)
        return n
    }

    /**
     * For each chat whose last message id is among the deleted ids, picks the newest row not
     * marked deleted and makes it the chat's last message, or clears the last message when none is
     * left.
     */
    private suspend fun recomputeChatLastMessageIfNeeded(deletedServerIds: List<String>) {
        val affected = chatDao.findChatsWithLastMessageIn(deletedServerIds)
        if (affected.isEmpty()) return
        for (chatId in affected) {
            val newest = messageDao.findNewestNonDeleted(chatId)
            if (newest == null) {
                chatDao.clearLastMessage(chatId)
                logger.i(
                    "ChatWriter",
                    "event=chat_writer_last_message_cleared id=${chatId.take(8)} reason=no_surviving_messages",
                )
                continue
            }
            val msg = newest.message
            val media = newest.attachments.firstOrNull()?.mediaType
            // The preview is the body when it has text, else a fixed label for an image, a video
            // (a round video gets its own label) or any other attachment, else empty.
            val preview = when {
                msg.body.isNotBlank() -> msg.body
                media == "image" -> "Фото"
                media == "video" -> if (newest.attachments.first().isRound) "📹 Видео-сообщение" else "Видео"
                newest.attachments.isNotEmpty() -> "Файл"
                else -> ""
            }
            val messageId = msg.serverId
            // A newest row without a server id, such as a pending send, is not written as the last
            // message, so the chat keeps its previous last-message fields.
            if (messageId.isNullOrEmpty()) {
                logger.w(
                    "ChatWriter",
                    "event=chat_writer_last_message_skip id=${chatId.take(8)} reason=newest_has_no_server_id",
                )
                continue
            }
            // The forced variant is used because the replacement message can be older than the
            // deleted one.
            chatDao.applyLastMessageForce(
                chatId = chatId,
                messageId = messageId,
                ts = msg.createdAt,
                preview = preview.take(200),
                senderId = msg.senderId,
                senderName = msg.senderName,
            )
            logger.i(
                "ChatWriter",
                "event=chat_writer_last_message_recomputed id=${chatId.take(8)} new_last_id=${messageId.take(8)} new_ts=${msg.createdAt} preview=${preview(preview)}",
            )
        }
    }

    suspend fun deleteByChat(chatId: String) {
        messageDao.deleteByChat(chatId)
    }

    /**
     * The chat's cached messages as UI models, oldest first, re-emitted on every change to the
     * messages, their attachments or their reactions.
     */
    fun messages(roomId: String): Flow<List<Message>> = MessagesFlow(messageDao.observeByChat(roomId))

    /**
     * Deletes messages of one chat from the local cache. An id is a server id, or the client id
     * of a message the server has not acked. For everyone the rows become tombstones, as when the
     * server reports a deletion; for me only they are removed with their attachments and
     * reactions. Chats whose last message was deleted get it recomputed. Only the cache is
     * changed here; telling the server is up to the caller.
     */
    suspend fun deleteMessages(roomId: String, messageIds: List<String>, deleteForAll: Boolean) {
        if (messageIds.isEmpty()) return
        val n = if (deleteForAll) {
            messageDao.markDeletedInChat(roomId, messageIds)
        } else {
            messageDao.deleteInChat(roomId, messageIds)
        }
        recomputeChatLastMessageIfNeeded(messageIds)
        logger.i(
            TAG_WRITER,
            "event=messages_deleted_local chat_id=${roomId.take(8)} requested=${messageIds.size} changed=$n for_all=$deleteForAll",
        )
    }

    /**
     * Drops the local row of a send that failed; [clientId] is the failed message's id. A message
     * the server has already acked is kept.
     */
    suspend fun dismissFailedSend(clientId: String) {
        deleteLocalPending(clientId)
        logger.i(TAG_WRITER, "event=failed_send_dismissed client_id=${clientId.take(8)}")
    }

    companion object {
        private const val TAG_WRITER = "ChatWriter"
        private const val STATUS_BUMP_CAPACITY = 1_000
    }

    private val pollGson = Gson()

    private val pendingStatusBumps = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /**
     * Keeps the highest status seen for a server id whose message is not cached yet: a stored 2
     * followed by 3 becomes 3, while a later 1 leaves 2.
     */
    private fun bumpPendingStatus(serverId: String, status: Int) {
        if (serverId.isEmpty()) return
        // Once the map holds 1,000 entries, the first key the map iterates is dropped to make
        // room, so the buffer stays bounded.
        if (pendingStatusBumps.size >= STATUS_BUMP_CAPACITY) {
            pendingStatusBumps.keys.firstOrNull()?.let { pendingStatusBumps.remove(it) }
        }
        pendingStatusBumps.compute(serverId) { _, old ->
            if (old == null || status > old) status else old
        }
    }

    private fun clearPendingStatusBumps(ids: Collection<String>) {
        if (ids.isEmpty()) return
        for (serverId in ids) pendingStatusBumps.remove(serverId)
    }

    /**
     * Takes the buffered status out of the map and writes it only if it is higher than the stored
     * one, e.g. buffered 3 over stored 2. It never lowers a status.
     */
    private suspend fun drainStatusBumpFor(serverId: String) {
        val buffered = pendingStatusBumps.remove(serverId) ?: return
        val rowId = messageDao.findRowIdByServerId(serverId) ?: return
        val current = messageDao.findByRowId(rowId)?.status ?: return
        if (buffered <= current) return
        messageDao.updateStatusByRowId(rowId, buffered)
        logger.i(
            "ChatWriter",
            "event=status_bump_drained server_id=${serverId.take(8)} buffered=$buffered prev=$current",
        )
    }

    /**
     * Turns a socket reaction event into a cache write; an action other than add or remove changes
     * no reaction, but the viewed flag is still set.
     */
    suspend fun applyWsReaction(
        messageServerId: String,
        userId: String,
        userName: String?,
        emoji: String,
        action: String,
        isOwn: Boolean,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        if (action == "add") {
            // The key joins message id, user and emoji; the row id of 0 is replaced in
            // addReaction.
            val entity = MessageReactionEntity(
                clientId = "${messageServerId}_${userId}_${emoji}",
                messageRowId = 0L,
                userId = userId,
                userName = userName,
                emoji = emoji,
                timestamp = timestamp,
            )
            addReaction(messageServerId, entity)
        } else if (action == "remove") {
            removeReaction(messageServerId, userId, emoji)
        }
        // Own reactions mark the message viewed, while anyone else's mark it unviewed.
        if (isOwn) {
            markReactionsViewed(listOf(messageServerId))
        } else {
            markReactionsUnviewed(listOf(messageServerId))
        }
    }

    /**
     * A reaction for a message that is not cached is dropped. The delete and the upsert share a
     * transaction, so readers never see the emoji missing or counted twice.
     */
    suspend fun addReaction(messageServerId: String, reaction: MessageReactionEntity) {
        val rowId = messageDao.findRowIdByServerId(messageServerId) ?: return
        db.withTransaction {
            // The same user's emoji may come back under another key (the server's id in the REST
            // reply, the socket's client key), so it replaces that row instead of counting twice.
            reactionDao.deleteByUserEmoji(rowId, reaction.userId, reaction.emoji)
            reactionDao.upsert(reaction.copy(messageRowId = rowId))
        }
    }

    suspend fun removeReaction(messageServerId: String, userId: String, emoji: String) {
        val rowId = messageDao.findRowIdByServerId(messageServerId) ?: return
        reactionDao.deleteByUserEmoji(rowId, userId, emoji)
    }

    /**
     * Replaces every reaction of the message with the given list; an empty list clears them, and
     * an uncached message is skipped.
     */
    suspend fun replaceReactions(messageServerId: String, reactions: List<MessageReactionEntity>) {
        db.withTransaction {
            val rowId = messageDao.findRowIdByServerId(messageServerId) ?: return@withTransaction
            reactionDao.deleteByMessageRowId(rowId)
            if (reactions.isNotEmpty()) {
                reactionDao.upsertAll(reactions.map { it.copy(messageRowId = rowId) })
            }
        }
    }

    /**
     * Reading the stored row and writing the merged one share a transaction, so the merge works on
     * the row as it stands at write time.
     */
    suspend fun upsertChat(chat: ChatEntity) {
        db.withTransaction {
            val preserved = preserveDeviceLocalColumns(chat)
            chatDao.upsert(preserved)
        }
    }

    suspend fun upsertChats(chats: List<ChatEntity>) {
        if (chats.isEmpty()) return
        db.withTransaction {
            for (chat in chats) chatDao.upsert(preserveDeviceLocalColumns(chat))
        }
    }

    suspend fun applyMyAcceptState(chatId: String, acceptState: String) {
        chatDao.applyMyAcceptState(chatId, acceptState)
    }

    // Не даёт устаревшему incoming перезатереть более свежие lastMessage*.
    // accepted не откатывается в pending_accept, если у чата уже есть membersJson.
    // Пустые lastMessageStatus/lastReadMessageId берутся из существующей строки.
    internal suspend fun preserveDeviceLocalColumns(incoming: ChatEntity): ChatEntity {
        val existing = chatDao.getById(incoming.id)
        if (existing == null) {
            logger.i(
                "ChatWriter",
                "event=chat_writer_upsert id=${incoming.id.take(8)} title=${incoming.title.take(20)} " +
                    "decision=insert_new incoming_ts=${incoming.lastMessageTs} incoming_preview=${preview(incoming.lastMessagePreview)}",
            )
            return incoming
        }
        // The comparison is strict: equal timestamps take the incoming values.
        val existingIsNewer = existing.lastMessageTs > incoming.lastMessageTs
        val shouldPreserveAcceptState = existing.myAcceptState == "accepted" &&
            incoming.myAcceptState == "pending_accept" &&
            !existing.membersJson.isNullOrEmpty()
        if (existing.lastMessagePreview != incoming.lastMessagePreview ||
            existing.lastMessageId != incoming.lastMessageId ||
            existing.lastMessageTs != incoming.lastMessageTs
        ) {
            logger.i(
                "ChatWriter",
                "event=chat_writer_upsert id=${incoming.id.take(8)} title=${incoming.title.take(20)} " +
                    "existing_ts=${existing.lastMessageTs} existing_preview=${preview(existing.lastMessagePreview)} " +
                    "incoming_ts=${incoming.lastMessageTs} incoming_preview=${preview(incoming.lastMessagePreview)} " +
                    "decision=${if (existingIsNewer) "kept_existing_monotonic" else "applied_incoming"}",
            )
        }
        // When the stored row is newer, e.g. stored ts 200 against incoming 150, all lastMessage
        // fields and the status come from the stored row; otherwise the incoming values win,
        // falling back to the stored status when the incoming one is null.
        return incoming.copy(
            lastMessageId = if (existingIsNewer) existing.lastMessageId else incoming.lastMessageId,
            lastMessageTs = if (existingIsNewer) existing.lastMessageTs else incoming.lastMessageTs,
            lastMessagePreview = if (existingIsNewer) existing.lastMessagePreview else incoming.lastMessagePreview,
            lastMessageSenderId = if (existingIsNewer) existing.lastMessageSenderId else incoming.lastMessageSenderId,
            lastMessageSenderName = if (existingIsNewer) existing.lastMessageSenderName else incoming.lastMessageSenderName,
            myAcceptState = if (shouldPreserveAcceptState) existing.myAcceptState else incoming.myAcceptState,
            lastMessageStatus = if (existingIsNewer) existing.lastMessageStatus else incoming.lastMessageStatus ?: existing.lastMessageStatus,
            lastReadMessageId = incoming.lastReadMessageId ?: existing.lastReadMessageId,
        )
    }

    /**
     * Log helper: null shows as <null>, blank as <blank>, and other values as their first 30
     * characters in quotes with newlines turned into spaces.
     */
    private fun preview(value: String?): String {
        if (value == null) return "<null>"
        if (value.isBlank()) return "<blank>"
        val trimmed = value.take(30).replace('\n', ' ')
        return "\"$trimmed\""
    }

    suspend fun applyLastMessage(
        chatId: String,
        messageId: String,
        ts: Long,
        preview: String,
        senderId: String,
        senderName: String?,
    ) {
        chatDao.applyLastMessage(chatId, messageId, ts, preview, senderId, senderName)
    }

    suspend fun setUnreadCount(chatId: String, count: Int) {
        chatDao.setUnreadCount(chatId, count)
    }

    suspend fun incrementUnread(chatId: String) {
        chatDao.incrementUnread(chatId)
    }

    /**
     * An empty id returns false without a query.
     */
    suspend fun hasMessage(serverId: String): Boolean {
        if (serverId.isEmpty()) return false
        return messageDao.findRowIdByServerId(serverId) != null
    }

    /**
     * Updates the messages and also buffers each id, so a message not cached yet still gets the
     * status later. The chat's lastMessageStatus label changes only when its last message is among
     * the ids.
     */
    suspend fun applyStatusUpdateForRoom(
        chatId: String,
        messageServerIds: List<String>,
        status: Int,
        statusLabel: String,
    ) {
        if (messageServerIds.isEmpty()) return
        messageDao.updateStatusByServerIdsMonotonic(messageServerIds, status)
        for (id in messageServerIds) bumpPendingStatus(id, status)
        val lastServerId = chatDao.getLastMessageId(chatId) ?: return
        if (!messageServerIds.contains(lastServerId)) return
        chatDao.applyLastMessageStatus(chatId, statusLabel)
    }

    /**
     * Switches the user's own messages between the statuses paired with the delivered and read
     * labels when read receipts are hidden or shown. Hiding turns every read one back to
     * delivered, with no seq limit; showing marks delivered ones as read only up to lastReadSeq.
     */
    suspend fun applyReadReceiptVisibility(
        chatId: String,
        selfId: String,
        hidden: Boolean,
        lastReadSeq: Long,
    ) {
        if (selfId.isEmpty()) return
        val targetLabel: String
        val seqThreshold: Long
        val fromStatus: Int
        val toStatus: Int
        if (hidden) {
            targetLabel = "delivered"
            seqThreshold = Long.MAX_VALUE
            fromStatus = 3
            toStatus = 2
        } else {
            targetLabel = "read"
            seqThreshold = lastReadSeq
            fromStatus = 2
            toStatus = 3
        }
        val serverIds = messageDao.selectOwnServerIdsByStatusUpToSeq(
            chatId = chatId,
            senderId = selfId,
            statusFilter = fromStatus,
            seqThreshold = seqThreshold,
        )
        if (serverIds.isEmpty()) {
            logger.i(
                "ChatWriter",
                "event=read_receipt_visibility_noop chat_id=${chatId.take(8)} hidden=$hidden last_read_seq=$lastReadSeq",
            )
            return
        }
        messageDao.updateStatusByServerIds(serverIds, toStatus)
        // The buffered statuses for these ids are dropped so that a later drain cannot raise them
        // again over the change made here.
        clearPendingStatusBumps(serverIds)
        val lastServerId = chatDao.getLastMessageId(chatId)
        if (lastServerId != null && serverIds.contains(lastServerId)) {
            chatDao.applyLastMessageStatus(chatId, targetLabel)
        }
        logger.i(
            "ChatWriter",
            "event=read_receipt_visibility_applied chat_id=${chatId.take(8)} hidden=$hidden last_read_seq=$lastReadSeq count=${serverIds.size} to=$targetLabel",
        )
    }

    /**
     * The DAO gets the current time along with the new title.
     */
    suspend fun applyRoomRename(chatId: String, title: String) {
        chatDao.applyRoomRename(chatId, title, System.currentTimeMillis())
    }

    suspend fun applyMembersJson(chatId: String, membersJson: String?) {
        chatDao.applyMembersJson(chatId, membersJson)
    }

    /**
     * The first call creates the single sync-state row with the given seq; later calls go through
     * the DAO's advance query.
     */
    suspend fun advanceLastAckSeq(seq: Long) {
        val existing = syncStateDao.get()
        val now = System.currentTimeMillis()
        if (existing == null) {
            syncStateDao.upsert(
                SyncStateEntity(
                    lastAckSeq = seq,
                    updatedAt = now,
                ),
            )
        } else {
            syncStateDao.advanceLastAckSeq(seq, now)
        }
    }

    /**
     * The chat-state row is created first if its chat exists, so the advance has a row to update.
     */
    suspend fun advanceLastReadSeq(chatId: String, seq: Long) {
        ensureChatState(chatId)
        chatStateDao.advanceLastReadSeq(chatId, seq)
    }

    suspend fun advanceLastDeliveredSeq(chatId: String, seq: Long) {
        ensureChatState(chatId)
        chatStateDao.advanceLastDeliveredSeq(chatId, seq)
    }

    suspend fun updateVoiceTranscript(serverId: String, transcript: String) {
        messageDao.updateVoiceTranscript(serverId, transcript)
    }

    // Сохраняет перевод сообщения (upsert). Языки приводятся к нижнему регистру;
    // пустой или null sourceLang сохраняется как null.
    suspend fun upsertTranslation(messageId: String, targetLang: String, text: String, sourceLang: String?) {
        // Blank message id, target language or text is ignored; updatedAt is set to the current
        // time on every write.
        if (messageId.isBlank() || targetLang.isBlank() || text.isBlank()) return
        val normalizedTarget = targetLang.lowercase()
        val normalizedSource = sourceLang?.takeIf { it.isNotBlank() }?.lowercase()
        translationDao.upsert(
            MessageTranslationEntity(
                messageId = messageId,
                targetLang = normalizedTarget,
                translatedText = text,
                sourceLang = normalizedSource,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Seq 0 and the pending Long.MAX_VALUE are skipped, so only server-assigned seqs widen the
     * chat's cached range.
     */
    private suspend fun widenCached(chatId: String, seq: Long) {
        if (seq <= 0L || seq == Long.MAX_VALUE) return
        ensureChatState(chatId)
        chatStateDao.widenCachedRange(chatId, seq)
    }

    /**
     * Creates a default chat-state row on demand. When the chat row itself is missing, it logs and
     * creates nothing.
     */
    private suspend fun ensureChatState(chatId: String) {
        if (chatStateDao.get(chatId) != null) return
        if (chatDao.getById(chatId) == null) {
            logger.w(TAG_WRITER, "event=chat_state_skip_no_parent chat_id=${chatId.take(8)}")
            return
        }
        chatStateDao.upsert(
            ChatStateEntity(
                chatId = chatId,
            ),
        )
    }

    /**
     * Stub без server-fetch — только минимум полей.
     * Возвращает true если row создан, false если уже existed.
     */
    suspend fun ensureChatExists(chatId: String): Boolean {
        // An empty id or an existing chat returns false without writing; the stub is a private
        // chat with an empty title and both timestamps set to now.
        if (chatId.isEmpty()) return false
        if (chatDao.getById(chatId) != null) return false
        chatDao.insertIgnore(
            ChatEntity(
                id = chatId,
                type = "private",
                title = "",
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
            ),
        )
        logger.i(TAG_WRITER, "event=chat_stub_created chat_id=${chatId.take(8)}")
        return true
    }
}
