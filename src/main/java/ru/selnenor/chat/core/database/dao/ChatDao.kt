/*
 * Room queries for the chat table, keyed by server_id. Whole-row writes (upsert, insertIgnore,
 * update) sit beside narrow UPDATE statements that touch only named columns, so a single field can
 * change without rewriting the row. Last-message columns are written either with a timestamp guard
 * (applyLastMessage) or without one (applyLastMessageForce), and clearLastMessage resets them.
 * Membership queries read members_json with SQLite's json_each, so that column must hold a JSON
 * array.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.ChatEntity

@Dao
interface ChatDao {

    /**
     * Returns null when no chat has this server_id.
     */
    @Query("SELECT * FROM chat WHERE server_id = :chatId LIMIT 1")
    suspend fun getById(chatId: String): ChatEntity?

    @Query("UPDATE chat SET last_read_message_id = :messageId WHERE server_id = :chatId AND last_read_message_id IS NULL")
    suspend fun hydrateReadMarkIfNull(chatId: String, messageId: String): Int

    /**
     * Returns every chat id in no particular order.
     */
    @Query("SELECT server_id FROM chat")
    suspend fun getAllIds(): List<String>

    /**
     * Ids starting with "room-" sort first (CASE gives 0), the rest second, and each group is
     * ordered newest first. With limit 2 and room-a ts 10, dm-b ts 99, room-c ts 5, the result is
     * room-a, room-c.
     */
    @Query("SELECT server_id FROM chat ORDER BY CASE WHEN server_id LIKE 'room-%' THEN 0 ELSE 1 END, last_message_ts DESC LIMIT :limit")
    suspend fun getTopRoomIdsByRecency(limit: Int): List<String>

    /**
     * "pinned_order IS NULL" is 0 for pinned chats and 1 for the rest, so pinned chats come first
     * in ascending pin order. All remaining chats follow, newest first.
     */
    @Query("SELECT * FROM chat ORDER BY pinned_order IS NULL ASC, pinned_order ASC, last_message_ts DESC")
    fun observeAll(): Flow<List<ChatEntity>>

    /**
     * Emits null while the chat is missing and emits again whenever the chat table changes.
     */
    @Query("SELECT * FROM chat WHERE server_id = :chatId ORDER BY last_message_ts DESC LIMIT 1")
    fun observeById(chatId: String): Flow<ChatEntity?>

    /**
     * REPLACE writes every column from the entity, so a column the caller left at its default
     * overwrites the stored value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(chat: ChatEntity)

    /**
     * Same whole-row replacement as upsert, applied to each chat in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(chats: List<ChatEntity>)

    /**
     * Leaves an existing row with the same key untouched and inserts only new chats.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(chat: ChatEntity)

    /**
     * Matches by primary key. A chat that is not stored is left absent.
     */
    @Update
    suspend fun update(chat: ChatEntity)

    @Query("DELETE FROM chat WHERE server_id = :chatId")
    suspend fun delete(chatId: String)

    @Query("DELETE FROM chat")
    suspend fun deleteAll()

    /**
     * Adds one to the stored count in SQL, so concurrent increments are not lost to a
     * read-then-write race.
     */
    @Query(
        "UPDATE chat SET unread_count = unread_count + 1 " +
            "WHERE server_id = :chatId"
    )
    /**
     * Returns the number of rows changed, so 0 shows that the chat does not exist.
     */
    suspend fun incrementUnread(chatId: String): Int

    @Query("UPDATE chat SET unread_count = :count WHERE server_id = :chatId")
    suspend fun setUnreadCount(chatId: String, count: Int)

    /**
     * Applies only when the stored ts is NULL or not newer. With 500 stored, ts 450 is ignored and
     * ts 500 or 600 is written. Status, audio and attachment flags are not touched.
     */
    @Query(
        "UPDATE chat SET " +
            "last_message_id = :messageId, " +
            "last_message_ts = :ts, " +
            "last_message_preview = :preview, " +
            "last_message_sender_id = :senderId, " +
            "last_message_sender_name = :senderName " +
            "WHERE server_id = :chatId " +
            "AND (last_message_ts IS NULL OR last_message_ts <= :ts)"
    )
    /**
     * An unknown chatId, or an older ts, changes nothing.
     */
    suspend fun applyLastMessage(
        chatId: String,
        messageId: String,
        ts: Long,
        preview: String?,
        senderId: String?,
        senderName: String?,
    )

    @Query(
        "UPDATE chat SET " +
            "last_message_id = :messageId, " +
            "last_message_ts = :ts, " +
            "last_message_preview = :preview, " +
            "last_message_sender_id = :senderId, " +
            "last_message_sender_name = :senderName " +
            "WHERE server_id = :chatId"
    )
    /**
     * Writes the same columns with no timestamp check, so it can move the last message to an older
     * one.
     */
    suspend fun applyLastMessageForce(
        chatId: String,
        messageId: String,
        ts: Long,
        preview: String?,
        senderId: String?,
        senderName: String?,
    )

    /**
     * ts becomes 0 instead of NULL, so any later applyLastMessage with ts >= 0 passes the guard.
     * The sender id and name keep their old values.
     */
    @Query(
        "UPDATE chat SET " +
            "last_message_id = NULL, " +
            "last_message_ts = 0, " +
            "last_message_preview = NULL, " +
            "last_message_status = NULL, " +
            "last_message_is_audio = 0, " +
            "last_message_has_attachments = 0 " +
            "WHERE server_id = :chatId"
    )
    suspend fun clearLastMessage(chatId: String)

    /**
     * Rows whose ts is NULL are skipped. A chat with no messages gets MAX = NULL, stored as 0
     * because the column is NOT NULL. Stored 500 with newest message ts 450 becomes 450. Returns
     * the number of rows touched.
     */
    @Query(
        "UPDATE chat SET " +
            "last_message_ts = (" +
            "SELECT MAX(CAST(ts AS INTEGER)) FROM message WHERE message.chat_id = chat.server_id" +
            ") WHERE last_message_ts IS NOT NULL"
    )
    suspend fun clampLastMessageTsToNewestMessage(): Int

    /**
     * Returns null both when the chat is missing and when it has no last message.
     */
    @Query("SELECT last_message_id FROM chat WHERE server_id = :chatId LIMIT 1")
    suspend fun getLastMessageId(chatId: String): String?

    @Query("UPDATE chat SET last_message_status = :status WHERE server_id = :chatId")
    suspend fun applyLastMessageStatus(chatId: String, status: String?)

    /**
     * All three wallpaper columns are written together, and a null argument clears its column.
     */
    @Query("UPDATE chat SET wallpaper_color = :color, wallpaper_image_url = :imageUrl, wallpaper_preset_id = :presetId WHERE server_id = :roomId")
    suspend fun applyWallpaper(roomId: String, presetId: String?, color: String?, imageUrl: String?)

    /**
     * Each wallpaper getter reads one column and returns null for a missing chat or an unset
     * value.
     */
    @Query("SELECT wallpaper_color FROM chat WHERE server_id = :chatId")
    suspend fun getWallpaperColor(chatId: String): String?

    @Query("SELECT wallpaper_image_url FROM chat WHERE server_id = :chatId")
    suspend fun getWallpaperImageUrl(chatId: String): String?

    @Query("SELECT wallpaper_preset_id FROM chat WHERE server_id = :chatId")
    suspend fun getWallpaperPresetId(chatId: String): String?

    @Query("UPDATE chat SET member_role = :acceptState WHERE server_id = :chatId")
    suspend fun applyMyAcceptState(chatId: String, acceptState: String)

    /**
     * Matches a private chat whose members array has exactly two entries, one equal to
     * targetUserId and one different. ["u1","u2"] matches u2, but ["u2","u2"] does not. If several
     * chats match, LIMIT 1 returns one of them in no set order.
     */
    @Query("SELECT * FROM chat WHERE type = 'private' AND (SELECT COUNT(*) FROM json_each(members_json)) = 2 AND EXISTS (SELECT 1 FROM json_each(members_json) WHERE json_each.value = :targetUserId) AND EXISTS (SELECT 1 FROM json_each(members_json) WHERE json_each.value != :targetUserId) LIMIT 1")
    suspend fun findPrivateRoomWith(targetUserId: String): ChatEntity?

    @Query("UPDATE chat SET members_json = :membersJson WHERE server_id = :chatId")
    suspend fun applyMembersJson(chatId: String, membersJson: String?)

    /**
     * Writes title and updated_at together, so the timestamp is set by the caller.
     */
    @Query("UPDATE chat SET title = :title, updated_at = :updatedAt WHERE server_id = :chatId")
    suspend fun applyRoomRename(chatId: String, title: String, updatedAt: Long)

    /**
     * A null json clears the stored value.
     */
    @Query("UPDATE chat SET allowed_reactions_json = :json WHERE server_id = :chatId")
    suspend fun applyAllowedReactionsJson(chatId: String, json: String?)

    /**
     * A null ttl clears the column.
     */
    @Query("UPDATE chat SET auto_delete_ttl_seconds = :ttl WHERE server_id = :chatId")
    suspend fun applyAutoDeleteTtl(chatId: String, ttl: Int?)

    /**
     * Unlike findPrivateRoomWith, this has no size check and returns every private chat that lists
     * the user.
     */
    @Query("SELECT * FROM chat WHERE type = 'private' AND EXISTS (SELECT 1 FROM json_each(members_json) WHERE json_each.value = :userId)")
    suspend fun findRoomsContainingUser(userId: String): List<ChatEntity>

    /**
     * null removes the pin, which moves the chat into the unpinned group in observeAll.
     */
    @Query("UPDATE chat SET pinned_order = :pinnedOrder WHERE server_id = :chatId")
    suspend fun applyPinnedOrder(chatId: String, pinnedOrder: Int?)

    /**
     * Returns null when the chat is unpinned and also when it is missing.
     */
    @Query("SELECT pinned_order FROM chat WHERE server_id = :chatId")
    suspend fun getPinnedOrder(chatId: String): Int?

    @Query("SELECT last_read_message_id FROM chat WHERE server_id = :chatId")
    suspend fun getLastReadMessageId(chatId: String): String?

    @Query("UPDATE chat SET last_read_message_id = :messageId WHERE server_id = :chatId")
    suspend fun applyReadMark(chatId: String, messageId: String)

    /**
     * A null hiddenAt clears the column.
     */
    @Query("UPDATE chat SET hidden_at = :hiddenAt WHERE server_id = :chatId")
    suspend fun setHiddenAt(chatId: String, hiddenAt: Long?)

    /**
     * Writes the mute time and level together.
     */
    @Query("UPDATE chat SET notification_mute_until = :muteUntil, notification_mute_level = :level WHERE server_id = :chatId")
    suspend fun setMute(chatId: String, muteUntil: Long, level: String?)

    /**
     * Room expands the list into one placeholder per id. An empty list matches no chat.
     */
    @Query("SELECT server_id FROM chat WHERE last_message_id IN (:serverIds)")
    suspend fun findChatsWithLastMessageIn(serverIds: List<String>): List<String>
}
