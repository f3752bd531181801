/*
 * Stores and reads chat rows in the `chats` table through Room, turning each ChatEntity into 25
 * bound columns and rebuilding it from a cursor by column name. Writes go through three entity
 * adapters (replace on conflict, ignore on conflict, update by server_id) and a set of
 * single-statement UPDATE and DELETE queries; each is created once in the constructor and then
 * acquired, bound, run inside a transaction and released by its suspend method. One-shot reads
 * build a fresh query per call and release it when done. observeAll and observeById wrap their
 * query in a Flow that re-runs after writes to `chats`. A few queries also read the `messages`
 * table or parse members_json with SQLite's json_each, so they depend on that table and on valid
 * JSON in that column.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.selnenor.chat.core.database.entity.ChatEntity;

/**
 * Room implementation of [ChatDao] over the `chats` table, keyed by `server_id`.
 */
@SuppressWarnings("unchecked")
public final class ChatDao_Impl implements ChatDao {
  /**
   * Database handle used by every adapter, shared statement and query in the class; the write
   * methods also begin and end transactions on it directly rather than relying on the adapters to
   * do so.
   */
  private final RoomDatabase __db;

  /**
   * Adapter behind upsert and upsertAll. Its INSERT OR REPLACE means that when the insert hits an
   * existing key, the old row is removed and a new one is written from all 25 entity fields, so no
   * stored column value survives the call.
   */
  private final EntityInsertionAdapter<ChatEntity> __insertionAdapterOfChatEntity;

  /**
   * Adapter behind insertIgnore. It uses the same columns and bind positions as the replacing
   * adapter, but INSERT OR IGNORE keeps an existing row for the same key untouched and drops the
   * new one, so it can only add chats that are not stored yet.
   */
  private final EntityInsertionAdapter<ChatEntity> __insertionAdapterOfChatEntity_1;

  /**
   * Adapter behind update. It rewrites every column of the row whose server_id equals the entity's
   * id and never inserts, so updating a chat that is not stored changes nothing and raises no
   * error.
   */
  private final EntityDeletionOrUpdateAdapter<ChatEntity> __updateAdapterOfChatEntity;

  /**
   * Each SharedSQLiteStatement below wraps one fixed SQL text. It is compiled on its first acquire
   * and handed back with release, so later calls reuse the compiled statement instead of preparing
   * it again; every method that acquires one releases it in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfHydrateReadMarkIfNull;

  /**
   * Deletes one chat by server_id; used only by delete.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Deletes every chat row; used only by deleteAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Adds one to the stored unread count; the increment happens in SQL on the stored value.
   */
  private final SharedSQLiteStatement __preparedStmtOfIncrementUnread;

  /**
   * Overwrites the unread count with an absolute value supplied by the caller.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUnreadCount;

  /**
   * Timestamp-guarded last-message write: it only replaces the preview columns when the incoming
   * timestamp is not older than the stored one.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyLastMessage;

  /**
   * Same columns as the guarded statement but without the timestamp check, so it always overwrites
   * the preview of a matching row.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyLastMessageForce;

  /**
   * Blanks the last-message preview columns for one chat while leaving the sender columns as they
   * are.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearLastMessage;

  /**
   * Bulk statement with no parameters that recomputes last_message_ts for all chats from the
   * `messages` table.
   */
  private final SharedSQLiteStatement __preparedStmtOfClampLastMessageTsToNewestMessage;

  /**
   * Sets only last_message_status for one chat, independent of the other preview columns.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyLastMessageStatus;

  /**
   * Writes all three wallpaper columns in one statement, so a partial wallpaper change still has
   * to pass the other two values.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyWallpaper;

  /**
   * Writes into the member_role column, which is the column ChatEntity.myAcceptState is mapped to.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyMyAcceptState;

  /**
   * Replaces members_json wholesale; the JSON-based lookups read this column.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyMembersJson;

  /**
   * Writes the title together with updated_at.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyRoomRename;

  /**
   * Replaces allowed_reactions_json with the caller's text or NULL.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyAllowedReactionsJson;

  /**
   * Sets or clears auto_delete_ttl_seconds for one chat.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyAutoDeleteTtl;

  /**
   * Sets or clears pinned_order, which drives the pinned-first ordering in observeAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyPinnedOrder;

  /**
   * Overwrites last_read_message_id unconditionally, unlike the hydrate statement that only fills
   * a NULL mark.
   */
  private final SharedSQLiteStatement __preparedStmtOfApplyReadMark;

  /**
   * Sets or clears hidden_at for one chat.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetHiddenAt;

  /**
   * Writes the mute deadline and mute level together for one chat.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetMute;

  /**
   * Builds every adapter and shared statement up front against the given database. No SQL runs
   * here: each object only supplies its text through createQuery, which Room calls when the
   * statement is first needed.
   */
  public ChatDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatEntity = new EntityInsertionAdapter<ChatEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order in this list fixes the bind positions used in bind below: server_id is
        // 1, last_message_ts 5, unread_count 9, member_role 12, archived 15 and
        // wallpaper_image_url 25. Adding or moving a column means renumbering every bind call in
        // all three adapters.
        return "INSERT OR REPLACE INTO `chats` (`server_id`,`type`,`title`,`last_message_id`,`last_message_ts`,`last_message_preview`,`last_message_sender_id`,`last_message_sender_name`,`unread_count`,`notification_mute_until`,`notification_mute_level`,`member_role`,`hidden_at`,`pinned_order`,`archived`,`created_at`,`updated_at`,`members_json`,`last_message_status`,`last_read_message_id`,`allowed_reactions_json`,`auto_delete_ttl_seconds`,`wallpaper_preset_id`,`wallpaper_color`,`wallpaper_image_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one entity into the 25 placeholders. Nullable fields bind NULL explicitly so every
      // later position stays aligned; the primitive fields (timestamps, unread count, mute
      // deadline) are bound directly with no null branch.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getLastMessageId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastMessageId());
        }
        // last_message_ts is a primitive long on the entity, so it is always bound as a number; a
        // cleared preview is represented by 0, not NULL.
        statement.bindLong(5, entity.getLastMessageTs());
        if (entity.getLastMessagePreview() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastMessagePreview());
        }
        if (entity.getLastMessageSenderId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLastMessageSenderId());
        }
        if (entity.getLastMessageSenderName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastMessageSenderName());
        }
        statement.bindLong(9, entity.getUnreadCount());
        // The entity's muteUntil is stored in notification_mute_until and, on the next field,
        // notificationLevel in notification_mute_level; the Java names and the column names
        // differ, so match them by position rather than by name.
        statement.bindLong(10, entity.getMuteUntil());
        if (entity.getNotificationLevel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNotificationLevel());
        }
        // myAcceptState is written to the member_role column; every reader below maps member_role
        // back into the same constructor slot, so the round trip is consistent.
        if (entity.getMyAcceptState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMyAcceptState());
        }
        // hidden_at, pinned_order and auto_delete_ttl_seconds are boxed numbers: null means the
        // column is NULL rather than 0, and a non-null value is unboxed into bindLong.
        if (entity.getMyHiddenAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getMyHiddenAt());
        }
        if (entity.getPinnedOrder() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getPinnedOrder());
        }
        // archived is a boolean stored as the integer 1 or 0; the readers treat any non-zero
        // stored value as true.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindLong(16, entity.getCreatedAt());
        statement.bindLong(17, entity.getUpdatedAt());
        if (entity.getMembersJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMembersJson());
        }
        if (entity.getLastMessageStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getLastMessageStatus());
        }
        if (entity.getLastReadMessageId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getLastReadMessageId());
        }
        if (entity.getAllowedReactionsJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getAllowedReactionsJson());
        }
        if (entity.getAutoDeleteTtlSeconds() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getAutoDeleteTtlSeconds());
        }
        if (entity.getWallpaperPresetId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getWallpaperPresetId());
        }
        if (entity.getWallpaperColor() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getWallpaperColor());
        }
        if (entity.getWallpaperImageUrl() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getWallpaperImageUrl());
        }
      }
    };
    this.__insertionAdapterOfChatEntity_1 = new EntityInsertionAdapter<ChatEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `chats` (`server_id`,`type`,`title`,`last_message_id`,`last_message_ts`,`last_message_preview`,`last_message_sender_id`,`last_message_sender_name`,`unread_count`,`notification_mute_until`,`notification_mute_level`,`member_role`,`hidden_at`,`pinned_order`,`archived`,`created_at`,`updated_at`,`members_json`,`last_message_status`,`last_read_message_id`,`allowed_reactions_json`,`auto_delete_ttl_seconds`,`wallpaper_preset_id`,`wallpaper_color`,`wallpaper_image_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binding is identical to the replacing adapter, position for position; only the conflict
      // clause in the SQL text differs, so a change to one column list has to be mirrored in both
      // adapters and in the update adapter.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getLastMessageId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastMessageId());
        }
        statement.bindLong(5, entity.getLastMessageTs());
        if (entity.getLastMessagePreview() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastMessagePreview());
        }
        if (entity.getLastMessageSenderId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLastMessageSenderId());
        }
        if (entity.getLastMessageSenderName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastMessageSenderName());
        }
        statement.bindLong(9, entity.getUnreadCount());
        statement.bindLong(10, entity.getMuteUntil());
        if (entity.getNotificationLevel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNotificationLevel());
        }
        if (entity.getMyAcceptState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMyAcceptState());
        }
        if (entity.getMyHiddenAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getMyHiddenAt());
        }
        if (entity.getPinnedOrder() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getPinnedOrder());
        }
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindLong(16, entity.getCreatedAt());
        statement.bindLong(17, entity.getUpdatedAt());
        if (entity.getMembersJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMembersJson());
        }
        if (entity.getLastMessageStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getLastMessageStatus());
        }
        if (entity.getLastReadMessageId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getLastReadMessageId());
        }
        if (entity.getAllowedReactionsJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getAllowedReactionsJson());
        }
        if (entity.getAutoDeleteTtlSeconds() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getAutoDeleteTtlSeconds());
        }
        if (entity.getWallpaperPresetId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getWallpaperPresetId());
        }
        if (entity.getWallpaperColor() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getWallpaperColor());
        }
        if (entity.getWallpaperImageUrl() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getWallpaperImageUrl());
        }
      }
    };
    this.__updateAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<ChatEntity>(__db) {
      @Override
      protected String createQuery() {
        // Positions 1 to 25 follow the insert column order and a 26th parameter feeds the WHERE
        // key. Both position 1 and 26 come from getId, so the row keeps its own server_id. OR
        // ABORT makes a constraint violation fail the statement.
        return "UPDATE OR ABORT `chats` SET `server_id` = ?,`type` = ?,`title` = ?,`last_message_id` = ?,`last_message_ts` = ?,`last_message_preview` = ?,`last_message_sender_id` = ?,`last_message_sender_name` = ?,`unread_count` = ?,`notification_mute_until` = ?,`notification_mute_level` = ?,`member_role` = ?,`hidden_at` = ?,`pinned_order` = ?,`archived` = ?,`created_at` = ?,`updated_at` = ?,`members_json` = ?,`last_message_status` = ?,`last_read_message_id` = ?,`allowed_reactions_json` = ?,`auto_delete_ttl_seconds` = ?,`wallpaper_preset_id` = ?,`wallpaper_color` = ?,`wallpaper_image_url` = ? WHERE `server_id` = ?";
      }

      // Binds the same 25 values as the insert adapters, then the key for the WHERE clause; the
      // order must match the SET list exactly or values land in the wrong columns.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getLastMessageId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastMessageId());
        }
        statement.bindLong(5, entity.getLastMessageTs());
        if (entity.getLastMessagePreview() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastMessagePreview());
        }
        if (entity.getLastMessageSenderId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLastMessageSenderId());
        }
        if (entity.getLastMessageSenderName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastMessageSenderName());
        }
        statement.bindLong(9, entity.getUnreadCount());
        statement.bindLong(10, entity.getMuteUntil());
        if (entity.getNotificationLevel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNotificationLevel());
        }
        if (entity.getMyAcceptState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMyAcceptState());
        }
        if (entity.getMyHiddenAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getMyHiddenAt());
        }
        if (entity.getPinnedOrder() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getPinnedOrder());
        }
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindLong(16, entity.getCreatedAt());
        statement.bindLong(17, entity.getUpdatedAt());
        if (entity.getMembersJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMembersJson());
        }
        if (entity.getLastMessageStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getLastMessageStatus());
        }
        if (entity.getLastReadMessageId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getLastReadMessageId());
        }
        if (entity.getAllowedReactionsJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getAllowedReactionsJson());
        }
        if (entity.getAutoDeleteTtlSeconds() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getAutoDeleteTtlSeconds());
        }
        if (entity.getWallpaperPresetId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getWallpaperPresetId());
        }
        if (entity.getWallpaperColor() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getWallpaperColor());
        }
        if (entity.getWallpaperImageUrl() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getWallpaperImageUrl());
        }
        // Position 26 is the row selector. A null id binds NULL, and `server_id = NULL` is never
        // true in SQL, so the update then matches no row.
        if (entity.getId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getId());
        }
      }
    };
    this.__preparedStmtOfHydrateReadMarkIfNull = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Fills the read mark only while it is still NULL, so an existing mark is never
        // overwritten; messageId is the first parameter because it is the SET value, the chat id
        // the second.
        final String _query = "UPDATE chats SET last_read_message_id = ? WHERE server_id = ? AND last_read_message_id IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chats WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so the whole table is emptied in one statement.
        final String _query = "DELETE FROM chats";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementUnread = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The addition is done by SQLite on the stored value, so no earlier read of the count is
        // needed in Java; a chat that is not stored matches no row and nothing is created.
        final String _query = "UPDATE chats SET unread_count = unread_count + 1 WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetUnreadCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chats SET unread_count = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyLastMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The row changes only when its stored last_message_ts is NULL or not newer than the
        // incoming ts. With 1000 stored, ts 900 is ignored, 1000 (a tie) overwrites and 1200
        // overwrites. The incoming ts is bound twice: as the new value and as the guard.
        final String _query = "UPDATE chats SET last_message_id = ?, last_message_ts = ?, last_message_preview = ?, last_message_sender_id = ?, last_message_sender_name = ? WHERE server_id = ? AND (last_message_ts IS NULL OR last_message_ts <= ?)";
        return _query;
      }
    };
    this.__preparedStmtOfApplyLastMessageForce = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No timestamp condition, so the stored ts can move backwards, for example from 1000 to
        // 900, whenever this statement is used.
        final String _query = "UPDATE chats SET last_message_id = ?, last_message_ts = ?, last_message_preview = ?, last_message_sender_id = ?, last_message_sender_name = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearLastMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Resets id, preview and status to NULL and the timestamp to 0; last_message_sender_id and
        // last_message_sender_name are not in the SET list and keep their old values. A ts of 0
        // sorts below any positive timestamp in the recency orderings.
        final String _query = "UPDATE chats SET last_message_id = NULL, last_message_ts = 0, last_message_preview = NULL, last_message_status = NULL WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClampLastMessageTsToNewestMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // For each chat whose ts is not NULL, stores the largest messages.ts for that chat, CAST
        // to INTEGER so text-stored values compare as numbers; with no messages COALESCE gives 0.
        // Stored 5000 with messages at 4000 and 4500 becomes 4500; stored 3000 with a message at
        // 4500 also becomes 4500, so the value can rise as well as fall.
        final String _query = "UPDATE chats SET last_message_ts = COALESCE((SELECT MAX(CAST(ts AS INTEGER)) FROM messages WHERE messages.chat_id = chats.server_id), 0) WHERE last_message_ts IS NOT NULL";
        return _query;
      }
    };
    this.__preparedStmtOfApplyLastMessageStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chats SET last_message_status = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyWallpaper = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The SET order is color, image URL, then preset id; applyWallpaper binds in this SQL
        // order, not in the order of its own parameters.
        final String _query = "UPDATE chats SET wallpaper_color = ?, wallpaper_image_url = ?, wallpaper_preset_id = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyMyAcceptState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The caller's acceptState lands in member_role, the column the entity's myAcceptState
        // field is mapped to by all the adapters and readers.
        final String _query = "UPDATE chats SET member_role = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyMembersJson = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chats SET members_json = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyRoomRename = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Among the shared UPDATE statements this is the only one that also writes updated_at; the
        // caller supplies that timestamp rather than the database computing it.
        final String _query = "UPDATE chats SET title = ?, updated_at = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyAllowedReactionsJson = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chats SET allowed_reactions_json = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyAutoDeleteTtl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A NULL value clears the setting; a number is stored as given with no range check.
        final String _query = "UPDATE chats SET auto_delete_ttl_seconds = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyPinnedOrder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Binding NULL unpins the chat: observeAll sorts rows with NULL pinned_order after every
        // pinned row.
        final String _query = "UPDATE chats SET pinned_order = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyReadMark = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Overwrites the mark with whatever is passed, including NULL; there is no ordering check,
        // so the mark can move back to an older message id.
        final String _query = "UPDATE chats SET last_read_message_id = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetHiddenAt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // NULL clears hidden_at; any number is stored as given.
        final String _query = "UPDATE chats SET hidden_at = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetMute = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both mute columns change together, so clearing the level also requires passing a
        // deadline value.
        final String _query = "UPDATE chats SET notification_mute_until = ?, notification_mute_level = ? WHERE server_id = ?";
        return _query;
      }
    };
  }

  /**
   * Looks up one chat by server_id and rebuilds the full entity. The result is null when no row
   * matches, which includes a null chatId because `server_id = NULL` is never true.
   */
  @Override
  public Object getById(final String chatId, final Continuation<? super ChatEntity> $completion) {
    final String _sql = "SELECT * FROM chats WHERE server_id = ? LIMIT 1";
    // The second argument reserves one bind slot. The query object is pooled by Room and returned
    // in the finally block below after its single run, unlike the Flow readers, which keep it
    // until finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled before the read finishes.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps this as a plain read on Room's query dispatcher rather than its transaction
    // dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatEntity>() {
      @Override
      public ChatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name, so the mapping does not depend on the order
          // SELECT * returns; a missing column makes getColumnIndexOrThrow throw instead of
          // silently reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
          final int _cursorIndexOfLastMessageTs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_ts");
          final int _cursorIndexOfLastMessagePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_preview");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_id");
          final int _cursorIndexOfLastMessageSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_name");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
          final int _cursorIndexOfMuteUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_until");
          final int _cursorIndexOfNotificationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_level");
          final int _cursorIndexOfMyAcceptState = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          final int _cursorIndexOfMyHiddenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_at");
          final int _cursorIndexOfPinnedOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_order");
          final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "members_json");
          final int _cursorIndexOfLastMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_status");
          final int _cursorIndexOfLastReadMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message_id");
          final int _cursorIndexOfAllowedReactionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed_reactions_json");
          final int _cursorIndexOfAutoDeleteTtlSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_delete_ttl_seconds");
          final int _cursorIndexOfWallpaperPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_preset_id");
          final int _cursorIndexOfWallpaperColor = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_color");
          final int _cursorIndexOfWallpaperImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_image_url");
          final ChatEntity _result;
          // moveToFirst returns false on an empty result, which is the not-found path that returns
          // null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpLastMessageId;
            if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
              _tmpLastMessageId = null;
            } else {
              _tmpLastMessageId = _cursor.getString(_cursorIndexOfLastMessageId);
            }
            // last_message_ts, unread_count, notification_mute_until, created_at and updated_at
            // are read straight into primitives without an isNull check, unlike the nullable
            // columns around them.
            final long _tmpLastMessageTs;
            _tmpLastMessageTs = _cursor.getLong(_cursorIndexOfLastMessageTs);
            final String _tmpLastMessagePreview;
            if (_cursor.isNull(_cursorIndexOfLastMessagePreview)) {
              _tmpLastMessagePreview = null;
            } else {
              _tmpLastMessagePreview = _cursor.getString(_cursorIndexOfLastMessagePreview);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastMessageSenderName;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderName)) {
              _tmpLastMessageSenderName = null;
            } else {
              _tmpLastMessageSenderName = _cursor.getString(_cursorIndexOfLastMessageSenderName);
            }
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final long _tmpMuteUntil;
            _tmpMuteUntil = _cursor.getLong(_cursorIndexOfMuteUntil);
            final String _tmpNotificationLevel;
            if (_cursor.isNull(_cursorIndexOfNotificationLevel)) {
              _tmpNotificationLevel = null;
            } else {
              _tmpNotificationLevel = _cursor.getString(_cursorIndexOfNotificationLevel);
            }
            final String _tmpMyAcceptState;
            if (_cursor.isNull(_cursorIndexOfMyAcceptState)) {
              _tmpMyAcceptState = null;
            } else {
              _tmpMyAcceptState = _cursor.getString(_cursorIndexOfMyAcceptState);
            }
            // Nullable numeric columns are boxed: an SQL NULL stays null here instead of
            // collapsing to 0, so a missing hidden_at, pinned_order or TTL is distinguishable from
            // a stored zero.
            final Long _tmpMyHiddenAt;
            if (_cursor.isNull(_cursorIndexOfMyHiddenAt)) {
              _tmpMyHiddenAt = null;
            } else {
              _tmpMyHiddenAt = _cursor.getLong(_cursorIndexOfMyHiddenAt);
            }
            final Integer _tmpPinnedOrder;
            if (_cursor.isNull(_cursorIndexOfPinnedOrder)) {
              _tmpPinnedOrder = null;
            } else {
              _tmpPinnedOrder = _cursor.getInt(_cursorIndexOfPinnedOrder);
            }
            final boolean _tmpArchived;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchived);
            // Any non-zero integer in archived reads back as true, which matches the 1 or 0 the
            // adapters write.
            _tmpArchived = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpMembersJson;
            if (_cursor.isNull(_cursorIndexOfMembersJson)) {
              _tmpMembersJson = null;
            } else {
              _tmpMembersJson = _cursor.getString(_cursorIndexOfMembersJson);
            }
            final String _tmpLastMessageStatus;
            if (_cursor.isNull(_cursorIndexOfLastMessageStatus)) {
              _tmpLastMessageStatus = null;
            } else {
              _tmpLastMessageStatus = _cursor.getString(_cursorIndexOfLastMessageStatus);
            }
            final String _tmpLastReadMessageId;
            if (_cursor.isNull(_cursorIndexOfLastReadMessageId)) {
              _tmpLastReadMessageId = null;
            } else {
              _tmpLastReadMessageId = _cursor.getString(_cursorIndexOfLastReadMessageId);
            }
            final String _tmpAllowedReactionsJson;
            if (_cursor.isNull(_cursorIndexOfAllowedReactionsJson)) {
              _tmpAllowedReactionsJson = null;
            } else {
              _tmpAllowedReactionsJson = _cursor.getString(_cursorIndexOfAllowedReactionsJson);
            }
            final Integer _tmpAutoDeleteTtlSeconds;
            if (_cursor.isNull(_cursorIndexOfAutoDeleteTtlSeconds)) {
              _tmpAutoDeleteTtlSeconds = null;
            } else {
              _tmpAutoDeleteTtlSeconds = _cursor.getInt(_cursorIndexOfAutoDeleteTtlSeconds);
            }
            final String _tmpWallpaperPresetId;
            if (_cursor.isNull(_cursorIndexOfWallpaperPresetId)) {
              _tmpWallpaperPresetId = null;
            } else {
              _tmpWallpaperPresetId = _cursor.getString(_cursorIndexOfWallpaperPresetId);
            }
            final String _tmpWallpaperColor;
            if (_cursor.isNull(_cursorIndexOfWallpaperColor)) {
              _tmpWallpaperColor = null;
            } else {
              _tmpWallpaperColor = _cursor.getString(_cursorIndexOfWallpaperColor);
            }
            final String _tmpWallpaperImageUrl;
            if (_cursor.isNull(_cursorIndexOfWallpaperImageUrl)) {
              _tmpWallpaperImageUrl = null;
            } else {
              _tmpWallpaperImageUrl = _cursor.getString(_cursorIndexOfWallpaperImageUrl);
            }
            // Constructor arguments follow the same 25-field order as the insert columns, so a new
            // column has to be added both here and in every other reader that builds a ChatEntity.
            _result = new ChatEntity(_tmpId,_tmpType,_tmpTitle,_tmpLastMessageId,_tmpLastMessageTs,_tmpLastMessagePreview,_tmpLastMessageSenderId,_tmpLastMessageSenderName,_tmpUnreadCount,_tmpMuteUntil,_tmpNotificationLevel,_tmpMyAcceptState,_tmpMyHiddenAt,_tmpPinnedOrder,_tmpArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpLastMessageStatus,_tmpLastReadMessageId,_tmpAllowedReactionsJson,_tmpAutoDeleteTtlSeconds,_tmpWallpaperPresetId,_tmpWallpaperColor,_tmpWallpaperImageUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query both happen in finally, so they run even
          // when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the number of rows changed: 1 when the chat existed with no read mark and now holds
   * messageId, 0 when the chat is missing or already had a mark. A caller can use 0 to tell that
   * an existing mark was kept.
   */
  @Override
  public Object hydrateReadMarkIfNull(final String chatId, final String messageId, final Continuation<? super Integer> $completion) {
    // true makes Room run the block on its transaction dispatcher instead of the query dispatcher;
    // the transaction itself is opened explicitly inside the block.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // acquire hands out the shared compiled statement; the outer finally returns it even when
        // execution fails, so the next caller can reuse it instead of compiling another.
        final SupportSQLiteStatement _stmt = __preparedStmtOfHydrateReadMarkIfNull.acquire();
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, messageId);
        }
        // Bind positions follow the SQL text, not the method signature: the SET value messageId is
        // 1 and the WHERE value chatId is 2.
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
          // rolls the change back, so a failed call leaves the row as it was.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the count of affected rows, which becomes the method's
            // result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfHydrateReadMarkIfNull.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns every stored server_id in no defined order, since the SQL has no ORDER BY; an empty
   * table yields an empty list, not null.
   */
  @Override
  public Object getAllIds(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT server_id FROM chats";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list to the row count so it does not regrow while rows are copied.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Only one column is selected, so index 0 is server_id; a NULL value is passed through
            // as a null list element.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns up to limit chat ids, those starting with "room-" first and each group ordered by most
   * recent last message.
   */
  @Override
  public Object getTopRoomIdsByRecency(final int limit, final Continuation<? super List<String>> $completion) {
    // The CASE puts ids matching 'room-%' in bucket 0 and all others in bucket 1, then sorts by ts
    // descending inside each bucket. Ids room-a (ts 5), dm-b (ts 9) and room-c (ts 7) with limit 2
    // give room-c, room-a, because dm-b sits in the later bucket despite its newer ts.
    final String _sql = "SELECT server_id FROM chats ORDER BY CASE WHEN server_id LIKE 'room-%' THEN 0 ELSE 1 END, last_message_ts DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a number; in SQLite a negative LIMIT means no upper bound, and 0
    // returns no rows.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Emits the whole chat list sorted for display and emits again after each write to `chats` that
   * Room's invalidation tracker reports, including writes made through this class's own methods.
   */
  @Override
  public Flow<List<ChatEntity>> observeAll() {
    // `pinned_order IS NULL` is 0 for pinned rows and 1 for unpinned, so pinned chats come first,
    // ordered by pinned_order, then everything else by newest message. A pinned 2, B pinned 1, C
    // unpinned ts 50 and D unpinned ts 80 give B, A, D, C.
    final String _sql = "SELECT * FROM chats ORDER BY pinned_order IS NULL ASC, pinned_order ASC, last_message_ts DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlow re-runs this Callable on each invalidation of `chats`. The same bound query
    // object is used for every run, so it is released only in finalize below, never after a single
    // run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chats"}, new Callable<List<ChatEntity>>() {
      @Override
      public List<ChatEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
          final int _cursorIndexOfLastMessageTs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_ts");
          final int _cursorIndexOfLastMessagePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_preview");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_id");
          final int _cursorIndexOfLastMessageSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_name");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
          final int _cursorIndexOfMuteUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_until");
          final int _cursorIndexOfNotificationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_level");
          final int _cursorIndexOfMyAcceptState = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          final int _cursorIndexOfMyHiddenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_at");
          final int _cursorIndexOfPinnedOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_order");
          final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "members_json");
          final int _cursorIndexOfLastMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_status");
          final int _cursorIndexOfLastReadMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message_id");
          final int _cursorIndexOfAllowedReactionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed_reactions_json");
          final int _cursorIndexOfAutoDeleteTtlSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_delete_ttl_seconds");
          final int _cursorIndexOfWallpaperPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_preset_id");
          final int _cursorIndexOfWallpaperColor = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_color");
          final int _cursorIndexOfWallpaperImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_image_url");
          // Presized from getCount; an empty table gives an empty list, never null.
          final List<ChatEntity> _result = new ArrayList<ChatEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpLastMessageId;
            if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
              _tmpLastMessageId = null;
            } else {
              _tmpLastMessageId = _cursor.getString(_cursorIndexOfLastMessageId);
            }
            final long _tmpLastMessageTs;
            _tmpLastMessageTs = _cursor.getLong(_cursorIndexOfLastMessageTs);
            final String _tmpLastMessagePreview;
            if (_cursor.isNull(_cursorIndexOfLastMessagePreview)) {
              _tmpLastMessagePreview = null;
            } else {
              _tmpLastMessagePreview = _cursor.getString(_cursorIndexOfLastMessagePreview);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastMessageSenderName;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderName)) {
              _tmpLastMessageSenderName = null;
            } else {
              _tmpLastMessageSenderName = _cursor.getString(_cursorIndexOfLastMessageSenderName);
            }
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final long _tmpMuteUntil;
            _tmpMuteUntil = _cursor.getLong(_cursorIndexOfMuteUntil);
            final String _tmpNotificationLevel;
            if (_cursor.isNull(_cursorIndexOfNotificationLevel)) {
              _tmpNotificationLevel = null;
            } else {
              _tmpNotificationLevel = _cursor.getString(_cursorIndexOfNotificationLevel);
            }
            final String _tmpMyAcceptState;
            if (_cursor.isNull(_cursorIndexOfMyAcceptState)) {
              _tmpMyAcceptState = null;
            } else {
              _tmpMyAcceptState = _cursor.getString(_cursorIndexOfMyAcceptState);
            }
            final Long _tmpMyHiddenAt;
            if (_cursor.isNull(_cursorIndexOfMyHiddenAt)) {
              _tmpMyHiddenAt = null;
            } else {
              _tmpMyHiddenAt = _cursor.getLong(_cursorIndexOfMyHiddenAt);
            }
            final Integer _tmpPinnedOrder;
            if (_cursor.isNull(_cursorIndexOfPinnedOrder)) {
              _tmpPinnedOrder = null;
            } else {
              _tmpPinnedOrder = _cursor.getInt(_cursorIndexOfPinnedOrder);
            }
            final boolean _tmpArchived;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchived);
            _tmpArchived = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpMembersJson;
            if (_cursor.isNull(_cursorIndexOfMembersJson)) {
              _tmpMembersJson = null;
            } else {
              _tmpMembersJson = _cursor.getString(_cursorIndexOfMembersJson);
            }
            final String _tmpLastMessageStatus;
            if (_cursor.isNull(_cursorIndexOfLastMessageStatus)) {
              _tmpLastMessageStatus = null;
            } else {
              _tmpLastMessageStatus = _cursor.getString(_cursorIndexOfLastMessageStatus);
            }
            final String _tmpLastReadMessageId;
            if (_cursor.isNull(_cursorIndexOfLastReadMessageId)) {
              _tmpLastReadMessageId = null;
            } else {
              _tmpLastReadMessageId = _cursor.getString(_cursorIndexOfLastReadMessageId);
            }
            final String _tmpAllowedReactionsJson;
            if (_cursor.isNull(_cursorIndexOfAllowedReactionsJson)) {
              _tmpAllowedReactionsJson = null;
            } else {
              _tmpAllowedReactionsJson = _cursor.getString(_cursorIndexOfAllowedReactionsJson);
            }
            final Integer _tmpAutoDeleteTtlSeconds;
            if (_cursor.isNull(_cursorIndexOfAutoDeleteTtlSeconds)) {
              _tmpAutoDeleteTtlSeconds = null;
            } else {
              _tmpAutoDeleteTtlSeconds = _cursor.getInt(_cursorIndexOfAutoDeleteTtlSeconds);
            }
            final String _tmpWallpaperPresetId;
            if (_cursor.isNull(_cursorIndexOfWallpaperPresetId)) {
              _tmpWallpaperPresetId = null;
            } else {
              _tmpWallpaperPresetId = _cursor.getString(_cursorIndexOfWallpaperPresetId);
            }
            final String _tmpWallpaperColor;
            if (_cursor.isNull(_cursorIndexOfWallpaperColor)) {
              _tmpWallpaperColor = null;
            } else {
              _tmpWallpaperColor = _cursor.getString(_cursorIndexOfWallpaperColor);
            }
            final String _tmpWallpaperImageUrl;
            if (_cursor.isNull(_cursorIndexOfWallpaperImageUrl)) {
              _tmpWallpaperImageUrl = null;
            } else {
              _tmpWallpaperImageUrl = _cursor.getString(_cursorIndexOfWallpaperImageUrl);
            }
            // Same 25-field constructor order as getById; the two mappings must stay in step with
            // each other and with the insert columns.
            _item = new ChatEntity(_tmpId,_tmpType,_tmpTitle,_tmpLastMessageId,_tmpLastMessageTs,_tmpLastMessagePreview,_tmpLastMessageSenderId,_tmpLastMessageSenderName,_tmpUnreadCount,_tmpMuteUntil,_tmpNotificationLevel,_tmpMyAcceptState,_tmpMyHiddenAt,_tmpPinnedOrder,_tmpArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpLastMessageStatus,_tmpLastReadMessageId,_tmpAllowedReactionsJson,_tmpAutoDeleteTtlSeconds,_tmpWallpaperPresetId,_tmpWallpaperColor,_tmpWallpaperImageUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the query has to stay usable for the next emission.
          _cursor.close();
        }
      }

      // Returns the query to Room's pool once the Callable itself is garbage-collected, which
      // happens only after the Flow no longer holds it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Flow of the single chat with this id, re-queried after each write to `chats`. It emits null
   * while no such row exists, so collectors see a deletion as a null value rather than the flow
   * ending.
   */
  @Override
  public Flow<ChatEntity> observeById(final String chatId) {
    // The ORDER BY only chooses among rows that share this server_id; LIMIT 1 keeps the first of
    // them and drops the rest.
    final String _sql = "SELECT * FROM chats WHERE server_id = ? ORDER BY last_message_ts DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    // The query was bound once above and is reused unchanged on each re-run, so the flow always
    // follows the chatId it was created with.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chats"}, new Callable<ChatEntity>() {
      @Override
      public ChatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
          final int _cursorIndexOfLastMessageTs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_ts");
          final int _cursorIndexOfLastMessagePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_preview");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_id");
          final int _cursorIndexOfLastMessageSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_name");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
          final int _cursorIndexOfMuteUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_until");
          final int _cursorIndexOfNotificationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_level");
          final int _cursorIndexOfMyAcceptState = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          final int _cursorIndexOfMyHiddenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_at");
          final int _cursorIndexOfPinnedOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_order");
          final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "members_json");
          final int _cursorIndexOfLastMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_status");
          final int _cursorIndexOfLastReadMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message_id");
          final int _cursorIndexOfAllowedReactionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed_reactions_json");
          final int _cursorIndexOfAutoDeleteTtlSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_delete_ttl_seconds");
          final int _cursorIndexOfWallpaperPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_preset_id");
          final int _cursorIndexOfWallpaperColor = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_color");
          final int _cursorIndexOfWallpaperImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_image_url");
          final ChatEntity _result;
          // When the chat is absent, moveToFirst is false and the emitted value is null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpLastMessageId;
            if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
              _tmpLastMessageId = null;
            } else {
              _tmpLastMessageId = _cursor.getString(_cursorIndexOfLastMessageId);
            }
            final long _tmpLastMessageTs;
            _tmpLastMessageTs = _cursor.getLong(_cursorIndexOfLastMessageTs);
            final String _tmpLastMessagePreview;
            if (_cursor.isNull(_cursorIndexOfLastMessagePreview)) {
              _tmpLastMessagePreview = null;
            } else {
              _tmpLastMessagePreview = _cursor.getString(_cursorIndexOfLastMessagePreview);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastMessageSenderName;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderName)) {
              _tmpLastMessageSenderName = null;
            } else {
              _tmpLastMessageSenderName = _cursor.getString(_cursorIndexOfLastMessageSenderName);
            }
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final long _tmpMuteUntil;
            _tmpMuteUntil = _cursor.getLong(_cursorIndexOfMuteUntil);
            final String _tmpNotificationLevel;
            if (_cursor.isNull(_cursorIndexOfNotificationLevel)) {
              _tmpNotificationLevel = null;
            } else {
              _tmpNotificationLevel = _cursor.getString(_cursorIndexOfNotificationLevel);
            }
            final String _tmpMyAcceptState;
            if (_cursor.isNull(_cursorIndexOfMyAcceptState)) {
              _tmpMyAcceptState = null;
            } else {
              _tmpMyAcceptState = _cursor.getString(_cursorIndexOfMyAcceptState);
            }
            final Long _tmpMyHiddenAt;
            if (_cursor.isNull(_cursorIndexOfMyHiddenAt)) {
              _tmpMyHiddenAt = null;
            } else {
              _tmpMyHiddenAt = _cursor.getLong(_cursorIndexOfMyHiddenAt);
            }
            final Integer _tmpPinnedOrder;
            if (_cursor.isNull(_cursorIndexOfPinnedOrder)) {
              _tmpPinnedOrder = null;
            } else {
              _tmpPinnedOrder = _cursor.getInt(_cursorIndexOfPinnedOrder);
            }
            final boolean _tmpArchived;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchived);
            _tmpArchived = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpMembersJson;
            if (_cursor.isNull(_cursorIndexOfMembersJson)) {
              _tmpMembersJson = null;
            } else {
              _tmpMembersJson = _cursor.getString(_cursorIndexOfMembersJson);
            }
            final String _tmpLastMessageStatus;
            if (_cursor.isNull(_cursorIndexOfLastMessageStatus)) {
              _tmpLastMessageStatus = null;
            } else {
              _tmpLastMessageStatus = _cursor.getString(_cursorIndexOfLastMessageStatus);
            }
            final String _tmpLastReadMessageId;
            if (_cursor.isNull(_cursorIndexOfLastReadMessageId)) {
              _tmpLastReadMessageId = null;
            } else {
              _tmpLastReadMessageId = _cursor.getString(_cursorIndexOfLastReadMessageId);
            }
            final String _tmpAllowedReactionsJson;
            if (_cursor.isNull(_cursorIndexOfAllowedReactionsJson)) {
              _tmpAllowedReactionsJson = null;
            } else {
              _tmpAllowedReactionsJson = _cursor.getString(_cursorIndexOfAllowedReactionsJson);
            }
            final Integer _tmpAutoDeleteTtlSeconds;
            if (_cursor.isNull(_cursorIndexOfAutoDeleteTtlSeconds)) {
              _tmpAutoDeleteTtlSeconds = null;
            } else {
              _tmpAutoDeleteTtlSeconds = _cursor.getInt(_cursorIndexOfAutoDeleteTtlSeconds);
            }
            final String _tmpWallpaperPresetId;
            if (_cursor.isNull(_cursorIndexOfWallpaperPresetId)) {
              _tmpWallpaperPresetId = null;
            } else {
              _tmpWallpaperPresetId = _cursor.getString(_cursorIndexOfWallpaperPresetId);
            }
            final String _tmpWallpaperColor;
            if (_cursor.isNull(_cursorIndexOfWallpaperColor)) {
              _tmpWallpaperColor = null;
            } else {
              _tmpWallpaperColor = _cursor.getString(_cursorIndexOfWallpaperColor);
            }
            final String _tmpWallpaperImageUrl;
            if (_cursor.isNull(_cursorIndexOfWallpaperImageUrl)) {
              _tmpWallpaperImageUrl = null;
            } else {
              _tmpWallpaperImageUrl = _cursor.getString(_cursorIndexOfWallpaperImageUrl);
            }
            _result = new ChatEntity(_tmpId,_tmpType,_tmpTitle,_tmpLastMessageId,_tmpLastMessageTs,_tmpLastMessagePreview,_tmpLastMessageSenderId,_tmpLastMessageSenderName,_tmpUnreadCount,_tmpMuteUntil,_tmpNotificationLevel,_tmpMyAcceptState,_tmpMyHiddenAt,_tmpPinnedOrder,_tmpArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpLastMessageStatus,_tmpLastReadMessageId,_tmpAllowedReactionsJson,_tmpAutoDeleteTtlSeconds,_tmpWallpaperPresetId,_tmpWallpaperColor,_tmpWallpaperImageUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // As in observeAll, only the cursor is closed here; the query is released in finalize so
          // later emissions can reuse it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Writes one chat through the replacing adapter inside its own transaction. A stored chat with
   * the same key is fully replaced, so the columns kept up by the narrower update methods (unread
   * count, read mark, wallpaper and so on) take the entity's values.
   */
  @Override
  public Object upsert(final ChatEntity chat, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert runs the adapter's compiled INSERT OR REPLACE with this entity bound;
          // setTransactionSuccessful is reached only if it did not throw.
          __insertionAdapterOfChatEntity.insert(chat);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts all entities in one transaction: if any insert throws, setTransactionSuccessful is
   * never reached and endTransaction rolls back the whole batch, so either every chat is written
   * or none. Entries are inserted in list order, so a later entity with the same id replaces an
   * earlier one. An empty list commits an empty transaction.
   */
  @Override
  public Object upsertAll(final List<ChatEntity> chats, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatEntity.insert(chats);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Adds the chat only if its key is not already stored; an existing row, including any values
   * written since, is left as it is and no error is raised.
   */
  @Override
  public Object insertIgnore(final ChatEntity chat, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatEntity_1.insert(chat);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Rewrites the stored row whose server_id matches the entity's id. The method returns Unit, so a
   * chat that is not stored simply stays absent and the caller is not told.
   */
  @Override
  public Object update(final ChatEntity chat, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          // handle binds the entity into the UPDATE and runs it; a constraint violation aborts the
          // statement and the exception skips setTransactionSuccessful.
          _total += __updateAdapterOfChatEntity.handle(chat);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes one chat row. A missing id or a null chatId deletes nothing and does not fail.
   */
  @Override
  public Object delete(final String chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the chats table inside one transaction; observers of `chats` then see an empty list.
   */
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Adds one to unread_count and returns the number of rows changed: 1 for a stored chat, 0 when
   * the chat does not exist, letting the caller notice an unknown chat id.
   */
  @Override
  public Object incrementUnread(final String chatId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementUnread.acquire();
        int _argIndex = 1;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfIncrementUnread.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets the unread count to an absolute value, for example 0 after the chat is read; unlike
   * incrementUnread it returns Unit, so it does not report whether the chat existed.
   */
  @Override
  public Object setUnreadCount(final String chatId, final int count, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetUnreadCount.acquire();
        int _argIndex = 1;
        // count is parameter 1 because it is the SET value; chatId goes to position 2 for the
        // WHERE clause.
        _stmt.bindLong(_argIndex, count);
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetUnreadCount.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Updates the five last-message preview columns only if ts is not older than the stored
   * timestamp, so a late-arriving older message cannot replace a newer preview. A missing chat is
   * left absent.
   */
  @Override
  public Object applyLastMessage(final String chatId, final String messageId, final long ts, final String preview, final String senderId, final String senderName, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyLastMessage.acquire();
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, messageId);
        }
        _argIndex = 2;
        // Position 2 is the new last_message_ts value.
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 3;
        if (preview == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, preview);
        }
        _argIndex = 4;
        if (senderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, senderId);
        }
        _argIndex = 5;
        if (senderName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, senderName);
        }
        _argIndex = 6;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        // Position 7 is the guard's comparison value. It is the same ts as position 2, so the
        // timestamp the guard checks is exactly the one that gets stored.
        _argIndex = 7;
        _stmt.bindLong(_argIndex, ts);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyLastMessage.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Writes the five preview columns regardless of the stored timestamp, so it can replace a newer
   * preview with an older one; only the server_id match limits which row changes.
   */
  @Override
  public Object applyLastMessageForce(final String chatId, final String messageId, final long ts, final String preview, final String senderId, final String senderName, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyLastMessageForce.acquire();
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, messageId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 3;
        if (preview == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, preview);
        }
        _argIndex = 4;
        if (senderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, senderId);
        }
        _argIndex = 5;
        if (senderName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, senderName);
        }
        _argIndex = 6;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyLastMessageForce.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Blanks the preview of one chat by running the clear statement; the sender columns keep their
   * previous values, so readers should test last_message_id rather than the sender to detect an
   * empty preview.
   */
  @Override
  public Object clearLastMessage(final String chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearLastMessage.acquire();
        int _argIndex = 1;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearLastMessage.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the number of rows the UPDATE touched, which is every chat with a non-NULL ts, whether
   * or not its value actually changed.
   */
  @Override
  public Object clampLastMessageTsToNewestMessage(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // last_message_ts is NOT NULL, so a chat without messages gets 0 instead of NULL.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClampLastMessageTsToNewestMessage.acquire();
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClampLastMessageTsToNewestMessage.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the chat's last_message_id, or null. Null is returned both when the chat is missing
   * and when the column is NULL, so the caller cannot tell those cases apart from the result.
   */
  @Override
  public Object getLastMessageId(final String chatId, final Continuation<? super String> $completion) {
    final String _sql = "SELECT last_message_id FROM chats WHERE server_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // An empty cursor means no such chat; a row with a NULL column gives the same null
          // result.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Stores the status string for the chat as given, including NULL. The update is keyed only by
   * chat, so the status stays attached to whichever message is currently the chat's last one.
   */
  @Override
  public Object applyLastMessageStatus(final String chatId, final String status, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyLastMessageStatus.acquire();
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, status);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyLastMessageStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets all three wallpaper columns for one chat; passing null for any of them clears that column
   * rather than keeping the old value.
   */
  @Override
  public Object applyWallpaper(final String roomId, final String presetId, final String color, final String imageUrl, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Binding follows the SQL order: color is 1, imageUrl 2, presetId 3 and roomId 4, even
        // though the method receives presetId first.
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyWallpaper.acquire();
        int _argIndex = 1;
        if (color == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, color);
        }
        _argIndex = 2;
        if (imageUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, imageUrl);
        }
        _argIndex = 3;
        if (presetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, presetId);
        }
        _argIndex = 4;
        if (roomId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, roomId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyWallpaper.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns wallpaper_color for the chat, or null when the chat is missing or the column is NULL.
   * The SQL has no LIMIT, but only the first row is read.
   */
  @Override
  public Object getWallpaperColor(final String chatId, final Continuation<? super String> $completion) {
    final String _sql = "SELECT wallpaper_color FROM chats WHERE server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns wallpaper_image_url, with the same null rule as the color lookup: a missing chat and a
   * NULL column both give null.
   */
  @Override
  public Object getWallpaperImageUrl(final String chatId, final Continuation<? super String> $completion) {
    final String _sql = "SELECT wallpaper_image_url FROM chats WHERE server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns wallpaper_preset_id; null again covers both a missing chat and a cleared preset.
   */
  @Override
  public Object getWallpaperPresetId(final String chatId, final Continuation<? super String> $completion) {
    final String _sql = "SELECT wallpaper_preset_id FROM chats WHERE server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Writes acceptState into member_role for one chat; null clears it. A missing chat is not
   * created.
   */
  @Override
  public Object applyMyAcceptState(final String chatId, final String acceptState, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyMyAcceptState.acquire();
        int _argIndex = 1;
        if (acceptState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, acceptState);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyMyAcceptState.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Finds one chat with type 'private' whose members_json holds exactly two entries, one equal to
   * targetUserId and one different from it. Without a match the result is null.
   */
  @Override
  public Object findPrivateRoomWith(final String targetUserId, final Continuation<? super ChatEntity> $completion) {
    // ["u1","u2"] with target u2 matches. ["u2","u2"] fails the last EXISTS, as no value differs
    // from u2. ["u1","u2","u3"] fails the count of 2. A NULL members_json yields no json_each
    // rows, so its count is 0 and it never matches. With no ORDER BY, which match LIMIT 1 keeps is
    // undefined.
    final String _sql = "SELECT * FROM chats WHERE type = 'private' AND (SELECT COUNT(*) FROM json_each(members_json)) = 2 AND EXISTS (SELECT 1 FROM json_each(members_json) WHERE json_each.value = ?) AND EXISTS (SELECT 1 FROM json_each(members_json) WHERE json_each.value != ?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // targetUserId fills both placeholders: position 1 for the must-contain test and position 2
    // for the must-contain-someone-else test. A null id makes both comparisons unknown, so no chat
    // matches.
    if (targetUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetUserId);
    }
    _argIndex = 2;
    if (targetUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetUserId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatEntity>() {
      @Override
      public ChatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
          final int _cursorIndexOfLastMessageTs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_ts");
          final int _cursorIndexOfLastMessagePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_preview");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_id");
          final int _cursorIndexOfLastMessageSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_name");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
          final int _cursorIndexOfMuteUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_until");
          final int _cursorIndexOfNotificationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_level");
          final int _cursorIndexOfMyAcceptState = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          final int _cursorIndexOfMyHiddenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_at");
          final int _cursorIndexOfPinnedOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_order");
          final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "members_json");
          final int _cursorIndexOfLastMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_status");
          final int _cursorIndexOfLastReadMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message_id");
          final int _cursorIndexOfAllowedReactionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed_reactions_json");
          final int _cursorIndexOfAutoDeleteTtlSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_delete_ttl_seconds");
          final int _cursorIndexOfWallpaperPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_preset_id");
          final int _cursorIndexOfWallpaperColor = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_color");
          final int _cursorIndexOfWallpaperImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_image_url");
          final ChatEntity _result;
          // Rows are mapped the same way as getById; an empty cursor is the no-match case and
          // returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpLastMessageId;
            if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
              _tmpLastMessageId = null;
            } else {
              _tmpLastMessageId = _cursor.getString(_cursorIndexOfLastMessageId);
            }
            final long _tmpLastMessageTs;
            _tmpLastMessageTs = _cursor.getLong(_cursorIndexOfLastMessageTs);
            final String _tmpLastMessagePreview;
            if (_cursor.isNull(_cursorIndexOfLastMessagePreview)) {
              _tmpLastMessagePreview = null;
            } else {
              _tmpLastMessagePreview = _cursor.getString(_cursorIndexOfLastMessagePreview);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastMessageSenderName;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderName)) {
              _tmpLastMessageSenderName = null;
            } else {
              _tmpLastMessageSenderName = _cursor.getString(_cursorIndexOfLastMessageSenderName);
            }
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final long _tmpMuteUntil;
            _tmpMuteUntil = _cursor.getLong(_cursorIndexOfMuteUntil);
            final String _tmpNotificationLevel;
            if (_cursor.isNull(_cursorIndexOfNotificationLevel)) {
              _tmpNotificationLevel = null;
            } else {
              _tmpNotificationLevel = _cursor.getString(_cursorIndexOfNotificationLevel);
            }
            final String _tmpMyAcceptState;
            if (_cursor.isNull(_cursorIndexOfMyAcceptState)) {
              _tmpMyAcceptState = null;
            } else {
              _tmpMyAcceptState = _cursor.getString(_cursorIndexOfMyAcceptState);
            }
            final Long _tmpMyHiddenAt;
            if (_cursor.isNull(_cursorIndexOfMyHiddenAt)) {
              _tmpMyHiddenAt = null;
            } else {
              _tmpMyHiddenAt = _cursor.getLong(_cursorIndexOfMyHiddenAt);
            }
            final Integer _tmpPinnedOrder;
            if (_cursor.isNull(_cursorIndexOfPinnedOrder)) {
              _tmpPinnedOrder = null;
            } else {
              _tmpPinnedOrder = _cursor.getInt(_cursorIndexOfPinnedOrder);
            }
            final boolean _tmpArchived;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchived);
            _tmpArchived = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpMembersJson;
            if (_cursor.isNull(_cursorIndexOfMembersJson)) {
              _tmpMembersJson = null;
            } else {
              _tmpMembersJson = _cursor.getString(_cursorIndexOfMembersJson);
            }
            final String _tmpLastMessageStatus;
            if (_cursor.isNull(_cursorIndexOfLastMessageStatus)) {
              _tmpLastMessageStatus = null;
            } else {
              _tmpLastMessageStatus = _cursor.getString(_cursorIndexOfLastMessageStatus);
            }
            final String _tmpLastReadMessageId;
            if (_cursor.isNull(_cursorIndexOfLastReadMessageId)) {
              _tmpLastReadMessageId = null;
            } else {
              _tmpLastReadMessageId = _cursor.getString(_cursorIndexOfLastReadMessageId);
            }
            final String _tmpAllowedReactionsJson;
            if (_cursor.isNull(_cursorIndexOfAllowedReactionsJson)) {
              _tmpAllowedReactionsJson = null;
            } else {
              _tmpAllowedReactionsJson = _cursor.getString(_cursorIndexOfAllowedReactionsJson);
            }
            final Integer _tmpAutoDeleteTtlSeconds;
            if (_cursor.isNull(_cursorIndexOfAutoDeleteTtlSeconds)) {
              _tmpAutoDeleteTtlSeconds = null;
            } else {
              _tmpAutoDeleteTtlSeconds = _cursor.getInt(_cursorIndexOfAutoDeleteTtlSeconds);
            }
            final String _tmpWallpaperPresetId;
            if (_cursor.isNull(_cursorIndexOfWallpaperPresetId)) {
              _tmpWallpaperPresetId = null;
            } else {
              _tmpWallpaperPresetId = _cursor.getString(_cursorIndexOfWallpaperPresetId);
            }
            final String _tmpWallpaperColor;
            if (_cursor.isNull(_cursorIndexOfWallpaperColor)) {
              _tmpWallpaperColor = null;
            } else {
              _tmpWallpaperColor = _cursor.getString(_cursorIndexOfWallpaperColor);
            }
            final String _tmpWallpaperImageUrl;
            if (_cursor.isNull(_cursorIndexOfWallpaperImageUrl)) {
              _tmpWallpaperImageUrl = null;
            } else {
              _tmpWallpaperImageUrl = _cursor.getString(_cursorIndexOfWallpaperImageUrl);
            }
            _result = new ChatEntity(_tmpId,_tmpType,_tmpTitle,_tmpLastMessageId,_tmpLastMessageTs,_tmpLastMessagePreview,_tmpLastMessageSenderId,_tmpLastMessageSenderName,_tmpUnreadCount,_tmpMuteUntil,_tmpNotificationLevel,_tmpMyAcceptState,_tmpMyHiddenAt,_tmpPinnedOrder,_tmpArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpLastMessageStatus,_tmpLastReadMessageId,_tmpAllowedReactionsJson,_tmpAutoDeleteTtlSeconds,_tmpWallpaperPresetId,_tmpWallpaperColor,_tmpWallpaperImageUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Replaces members_json with the given text as stored; NULL makes the chat invisible to both
   * json_each lookups, and text that is not valid JSON makes json_each raise an error in those
   * queries.
   */
  @Override
  public Object applyMembersJson(final String chatId, final String membersJson, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyMembersJson.acquire();
        int _argIndex = 1;
        if (membersJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, membersJson);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyMembersJson.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Renames one chat and sets updated_at to the caller's value in the same statement, so the title
   * and its timestamp change together or not at all.
   */
  @Override
  public Object applyRoomRename(final String chatId, final String title, final long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyRoomRename.acquire();
        int _argIndex = 1;
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, title);
        }
        _argIndex = 2;
        // updatedAt is position 2, between the title and the WHERE key, following the SET list
        // order.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyRoomRename.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Replaces allowed_reactions_json with the given text, or clears it with null; the content is
   * not parsed here.
   */
  @Override
  public Object applyAllowedReactionsJson(final String chatId, final String json, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyAllowedReactionsJson.acquire();
        int _argIndex = 1;
        if (json == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, json);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyAllowedReactionsJson.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets the chat's auto-delete TTL in seconds; null clears it, and a non-null Integer is widened
   * into bindLong.
   */
  @Override
  public Object applyAutoDeleteTtl(final String chatId, final Integer ttl, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyAutoDeleteTtl.acquire();
        int _argIndex = 1;
        if (ttl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, ttl);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyAutoDeleteTtl.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns every chat with type 'private' whose members_json contains userId, with no limit on
   * member count, unlike findPrivateRoomWith. The order is undefined; no match gives an empty
   * list.
   */
  @Override
  public Object findRoomsContainingUser(final String userId, final Continuation<? super List<ChatEntity>> $completion) {
    // EXISTS stops at the first member equal to userId, so a duplicated member still returns the
    // chat once; a NULL members_json never matches.
    final String _sql = "SELECT * FROM chats WHERE type = 'private' AND EXISTS (SELECT 1 FROM json_each(members_json) WHERE json_each.value = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChatEntity>>() {
      @Override
      public List<ChatEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
          final int _cursorIndexOfLastMessageTs = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_ts");
          final int _cursorIndexOfLastMessagePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_preview");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_id");
          final int _cursorIndexOfLastMessageSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_sender_name");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
          final int _cursorIndexOfMuteUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_until");
          final int _cursorIndexOfNotificationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_mute_level");
          final int _cursorIndexOfMyAcceptState = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          final int _cursorIndexOfMyHiddenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_at");
          final int _cursorIndexOfPinnedOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_order");
          final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "members_json");
          final int _cursorIndexOfLastMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_status");
          final int _cursorIndexOfLastReadMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message_id");
          final int _cursorIndexOfAllowedReactionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed_reactions_json");
          final int _cursorIndexOfAutoDeleteTtlSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_delete_ttl_seconds");
          final int _cursorIndexOfWallpaperPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_preset_id");
          final int _cursorIndexOfWallpaperColor = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_color");
          final int _cursorIndexOfWallpaperImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "wallpaper_image_url");
          // Each matching row becomes one entity, presized from getCount.
          final List<ChatEntity> _result = new ArrayList<ChatEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpLastMessageId;
            if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
              _tmpLastMessageId = null;
            } else {
              _tmpLastMessageId = _cursor.getString(_cursorIndexOfLastMessageId);
            }
            final long _tmpLastMessageTs;
            _tmpLastMessageTs = _cursor.getLong(_cursorIndexOfLastMessageTs);
            final String _tmpLastMessagePreview;
            if (_cursor.isNull(_cursorIndexOfLastMessagePreview)) {
              _tmpLastMessagePreview = null;
            } else {
              _tmpLastMessagePreview = _cursor.getString(_cursorIndexOfLastMessagePreview);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastMessageSenderName;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderName)) {
              _tmpLastMessageSenderName = null;
            } else {
              _tmpLastMessageSenderName = _cursor.getString(_cursorIndexOfLastMessageSenderName);
            }
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final long _tmpMuteUntil;
            _tmpMuteUntil = _cursor.getLong(_cursorIndexOfMuteUntil);
            final String _tmpNotificationLevel;
            if (_cursor.isNull(_cursorIndexOfNotificationLevel)) {
              _tmpNotificationLevel = null;
            } else {
              _tmpNotificationLevel = _cursor.getString(_cursorIndexOfNotificationLevel);
            }
            final String _tmpMyAcceptState;
            if (_cursor.isNull(_cursorIndexOfMyAcceptState)) {
              _tmpMyAcceptState = null;
            } else {
              _tmpMyAcceptState = _cursor.getString(_cursorIndexOfMyAcceptState);
            }
            final Long _tmpMyHiddenAt;
            if (_cursor.isNull(_cursorIndexOfMyHiddenAt)) {
              _tmpMyHiddenAt = null;
            } else {
              _tmpMyHiddenAt = _cursor.getLong(_cursorIndexOfMyHiddenAt);
            }
            final Integer _tmpPinnedOrder;
            if (_cursor.isNull(_cursorIndexOfPinnedOrder)) {
              _tmpPinnedOrder = null;
            } else {
              _tmpPinnedOrder = _cursor.getInt(_cursorIndexOfPinnedOrder);
            }
            final boolean _tmpArchived;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchived);
            _tmpArchived = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpMembersJson;
            if (_cursor.isNull(_cursorIndexOfMembersJson)) {
              _tmpMembersJson = null;
            } else {
              _tmpMembersJson = _cursor.getString(_cursorIndexOfMembersJson);
            }
            final String _tmpLastMessageStatus;
            if (_cursor.isNull(_cursorIndexOfLastMessageStatus)) {
              _tmpLastMessageStatus = null;
            } else {
              _tmpLastMessageStatus = _cursor.getString(_cursorIndexOfLastMessageStatus);
            }
            final String _tmpLastReadMessageId;
            if (_cursor.isNull(_cursorIndexOfLastReadMessageId)) {
              _tmpLastReadMessageId = null;
            } else {
              _tmpLastReadMessageId = _cursor.getString(_cursorIndexOfLastReadMessageId);
            }
            final String _tmpAllowedReactionsJson;
            if (_cursor.isNull(_cursorIndexOfAllowedReactionsJson)) {
              _tmpAllowedReactionsJson = null;
            } else {
              _tmpAllowedReactionsJson = _cursor.getString(_cursorIndexOfAllowedReactionsJson);
            }
            final Integer _tmpAutoDeleteTtlSeconds;
            if (_cursor.isNull(_cursorIndexOfAutoDeleteTtlSeconds)) {
              _tmpAutoDeleteTtlSeconds = null;
            } else {
              _tmpAutoDeleteTtlSeconds = _cursor.getInt(_cursorIndexOfAutoDeleteTtlSeconds);
            }
            final String _tmpWallpaperPresetId;
            if (_cursor.isNull(_cursorIndexOfWallpaperPresetId)) {
              _tmpWallpaperPresetId = null;
            } else {
              _tmpWallpaperPresetId = _cursor.getString(_cursorIndexOfWallpaperPresetId);
            }
            final String _tmpWallpaperColor;
            if (_cursor.isNull(_cursorIndexOfWallpaperColor)) {
              _tmpWallpaperColor = null;
            } else {
              _tmpWallpaperColor = _cursor.getString(_cursorIndexOfWallpaperColor);
            }
            final String _tmpWallpaperImageUrl;
            if (_cursor.isNull(_cursorIndexOfWallpaperImageUrl)) {
              _tmpWallpaperImageUrl = null;
            } else {
              _tmpWallpaperImageUrl = _cursor.getString(_cursorIndexOfWallpaperImageUrl);
            }
            _item = new ChatEntity(_tmpId,_tmpType,_tmpTitle,_tmpLastMessageId,_tmpLastMessageTs,_tmpLastMessagePreview,_tmpLastMessageSenderId,_tmpLastMessageSenderName,_tmpUnreadCount,_tmpMuteUntil,_tmpNotificationLevel,_tmpMyAcceptState,_tmpMyHiddenAt,_tmpPinnedOrder,_tmpArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpLastMessageStatus,_tmpLastReadMessageId,_tmpAllowedReactionsJson,_tmpAutoDeleteTtlSeconds,_tmpWallpaperPresetId,_tmpWallpaperColor,_tmpWallpaperImageUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Sets or clears the chat's pin position; null unpins it, and equal positions on two chats are
   * allowed, with observeAll then ordering them by newest message.
   */
  @Override
  public Object applyPinnedOrder(final String chatId, final Integer pinnedOrder, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyPinnedOrder.acquire();
        int _argIndex = 1;
        if (pinnedOrder == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, pinnedOrder);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyPinnedOrder.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the stored pin position, or null; null covers both an unpinned chat and a missing one.
   */
  @Override
  public Object getPinnedOrder(final String chatId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT pinned_order FROM chats WHERE server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            // getInt runs only when the column is not NULL, so a stored 0 comes back as 0 and not
            // as null.
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the chat's read mark, or null when the chat is missing or has no mark yet, the state
   * hydrateReadMarkIfNull fills.
   */
  @Override
  public Object getLastReadMessageId(final String chatId, final Continuation<? super String> $completion) {
    final String _sql = "SELECT last_read_message_id FROM chats WHERE server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Overwrites the chat's read mark with messageId, whatever the stored one was; null clears it,
   * which lets hydrateReadMarkIfNull fill it again later.
   */
  @Override
  public Object applyReadMark(final String chatId, final String messageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyReadMark.acquire();
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, messageId);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyReadMark.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets hidden_at to the given value, or clears it with null.
   */
  @Override
  public Object setHiddenAt(final String chatId, final Long hiddenAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetHiddenAt.acquire();
        int _argIndex = 1;
        if (hiddenAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, hiddenAt);
        }
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetHiddenAt.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Stores the mute deadline and level together; the deadline is a primitive and is always bound,
   * while a null level clears notification_mute_level.
   */
  @Override
  public Object setMute(final String chatId, final long muteUntil, final String level, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetMute.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, muteUntil);
        _argIndex = 2;
        if (level == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, level);
        }
        _argIndex = 3;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetMute.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the ids of chats whose last_message_id is one of the given message ids. The SQL text
   * is built per call because the IN list needs one placeholder per element.
   */
  @Override
  public Object findChatsWithLastMessageIn(final List<String> serverIds, final Continuation<? super List<String>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT server_id FROM chats WHERE last_message_id IN (");
    final int _inputSize = serverIds.size();
    // appendPlaceholders writes one "?" per element separated by commas: three ids give "... IN
    // (?,?,?)". An empty list gives an empty IN list, which SQLite accepts and which matches no
    // row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There are no other parameters, so the bind count is just the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding walks the list in order, so the nth id lands on placeholder n. A null id binds NULL,
    // which IN never matches.
    for (String _item : serverIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each chat appears at most once even if ids repeat in the input, since the query
          // returns chat rows and not the ids themselves.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    // Collections.emptyList is immutable, so callers must not add to the returned list.
    return Collections.emptyList();
  }
}
