package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.database.entity.MessageWithAttachments

/**
 * Reads and writes cached message rows. A message is found by its server id once the server has
 * acked it, and by its client id before that. Rows are kept in place on update, so their rowId,
 * attachments and reactions survive a rewrite from the server.
 */
@Dao
interface MessageDao {

    /**
     * Every message of the chat, oldest first: by server seq, then creation time, then rowId.
     * Pending sends carry the highest seq, so they come last.
     */
    @Transaction
    @Query("SELECT * FROM messages WHERE chat_id = :chatId ORDER BY server_seq ASC, ts ASC, rowId ASC")
    fun observeByChat(chatId: String): Flow<List<MessageWithAttachments>>

    @Query("SELECT * FROM messages WHERE server_id = :serverId LIMIT 1")
    suspend fun findByServerId(serverId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE rowId = :rowId LIMIT 1")
    suspend fun findByRowId(rowId: Long): MessageEntity?

    @Query("SELECT rowId FROM messages WHERE client_id = :clientId LIMIT 1")
    suspend fun findRowIdByClientId(clientId: String): Long?

    @Query("SELECT rowId FROM messages WHERE server_id = :serverId LIMIT 1")
    suspend fun findRowIdByServerId(serverId: String): Long?

    /**
     * The subset of [serverIds] that has a stored row.
     */
    @Query("SELECT server_id FROM messages WHERE server_id IN (:serverIds)")
    suspend fun findExistingServerIds(serverIds: List<String>): List<String>

    /**
     * The newest message of the chat that is not deleted, in the order of [observeByChat], or
     * null when none is left.
     */
    @Transaction
    @Query(
        "SELECT * FROM messages WHERE chat_id = :chatId AND is_deleted = 0 " +
            "ORDER BY server_seq DESC, ts DESC, rowId DESC LIMIT 1",
    )
    suspend fun findNewestNonDeleted(chatId: String): MessageWithAttachments?

    /**
     * Server ids of the messages [senderId] sent in the chat that have status [statusFilter] and a
     * server seq at or below [seqThreshold]. Rows without a server id are left out.
     */
    @Query(
        "SELECT server_id FROM messages WHERE chat_id = :chatId AND sender_id = :senderId " +
            "AND status = :statusFilter AND server_seq <= :seqThreshold AND server_id IS NOT NULL",
    )
    suspend fun selectOwnServerIdsByStatusUpToSeq(
        chatId: String,
        senderId: String,
        statusFilter: Int,
        seqThreshold: Long,
    ): List<String>

    /**
     * Returns one row id per input, in input order; a row whose client id or server id is already
     * stored is skipped and gets -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(messages: List<MessageEntity>): List<Long>

    /**
     * Same as [insertIgnore] for one row: its row id, or -1 when it was skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnoreOne(message: MessageEntity): Long

    /**
     * Rewrites every column of the row with the message's rowId.
     */
    @Update
    suspend fun update(message: MessageEntity): Int

    /**
     * Writes a message as the server sent it and returns its rowId, or -1 when no row could be
     * written. The stored row is found by server id, then by client id (a local send being
     * acked), and rewritten in place. When the two lookups find different rows, the server's
     * copy is kept and the local pending row is deleted, so the message is never shown twice.
     */
    @Transaction
    suspend fun upsertFromServerReturningRowId(message: MessageEntity): Long {
        val byServerId = message.serverId?.takeIf { it.isNotEmpty() }?.let { findRowIdByServerId(it) }
        val byClientId = findRowIdByClientId(message.clientId)
        val rowId = byServerId ?: byClientId ?: return insertIgnoreOne(message)
        if (byServerId != null && byClientId != null && byClientId != byServerId) {
            deleteByRowId(byClientId)
        }
        update(message.copy(rowId = rowId))
        return rowId
    }

    @Transaction
    suspend fun upsertFromServer(message: MessageEntity) {
        upsertFromServerReturningRowId(message)
    }

    /**
     * Applies [upsertFromServerReturningRowId] to each message in list order, in one transaction.
     */
    @Transaction
    suspend fun upsertFromServerBatch(messages: List<MessageEntity>) {
        for (message in messages) upsertFromServerReturningRowId(message)
    }

    @Query("UPDATE messages SET status = :status WHERE client_id = :clientId")
    suspend fun updateStatusByClientId(clientId: String, status: Int)

    @Query("UPDATE messages SET status = :status WHERE rowId = :rowId")
    suspend fun updateStatusByRowId(rowId: Long, status: Int)

    /**
     * Only raises the status: a row already at or above [status] keeps its own.
     */
    @Query("UPDATE messages SET status = :status WHERE server_id IN (:serverIds) AND status < :status")
    suspend fun updateStatusByServerIdsMonotonic(serverIds: List<String>, status: Int)

    /**
     * Sets the status as given, also lowering it.
     */
    @Query("UPDATE messages SET status = :status WHERE server_id IN (:serverIds)")
    suspend fun updateStatusByServerIds(serverIds: List<String>, status: Int)

    @Query("UPDATE messages SET read_state = :readState WHERE server_id IN (:serverIds)")
    suspend fun updateReadStateByServerIds(serverIds: List<String>, readState: Int)

    @Query("UPDATE messages SET reaction_viewed_by_me = :value WHERE server_id IN (:serverIds)")
    suspend fun updateReactionViewedByServerIds(serverIds: List<String>, value: Boolean)

    @Query("UPDATE messages SET poll_json = :pollJson WHERE server_id = :serverId")
    suspend fun updatePollJsonByServerId(serverId: String, pollJson: String)

    @Query("UPDATE messages SET checklist_json = :checklistJson WHERE server_id = :serverId")
    suspend fun updateChecklistJsonByServerId(serverId: String, checklistJson: String)

    @Query("UPDATE messages SET reply_count = reply_count + 1 WHERE server_id = :parentServerId")
    suspend fun incrementReplyCount(parentServerId: String)

    /**
     * Sets the transcript on the attachments of the message with this server id.
     */
    @Query(
        "UPDATE attachments SET voice_transcript = :transcript " +
            "WHERE message_row_id IN (SELECT rowId FROM messages WHERE server_id = :serverId)",
    )
    suspend fun updateVoiceTranscript(serverId: String, transcript: String)

    /**
     * Turns the rows into tombstones: the flag is set and the text cleared, the row stays.
     * Returns how many rows were not deleted before.
     */
    @Query("UPDATE messages SET is_deleted = 1, body = '' WHERE server_id IN (:serverIds) AND is_deleted = 0")
    suspend fun markDeletedByServerIds(serverIds: List<String>): Int

    /**
     * Tombstones the chat's messages whose id is in [ids]: the server id, or the client id for a
     * row the server has not acked. Returns how many rows were not deleted before.
     */
    @Query(
        "UPDATE messages SET is_deleted = 1, body = '' WHERE chat_id = :chatId AND is_deleted = 0 " +
            "AND (server_id IN (:ids) OR (server_id IS NULL AND client_id IN (:ids)))",
    )
    suspend fun markDeletedInChat(chatId: String, ids: List<String>): Int

    /**
     * Removes the chat's messages whose id is in [ids], matched as in [markDeletedInChat], with
     * their attachments and reactions. Returns how many rows were removed.
     */
    @Query(
        "DELETE FROM messages WHERE chat_id = :chatId " +
            "AND (server_id IN (:ids) OR (server_id IS NULL AND client_id IN (:ids)))",
    )
    suspend fun deleteInChat(chatId: String, ids: List<String>): Int

    @Query("DELETE FROM messages WHERE rowId = :rowId")
    suspend fun deleteByRowId(rowId: Long)

    @Query("DELETE FROM messages WHERE chat_id = :chatId")
    suspend fun deleteByChat(chatId: String)
}
