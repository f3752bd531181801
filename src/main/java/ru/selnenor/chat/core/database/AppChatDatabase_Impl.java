/*
 * Builds, checks and opens the chat app's local SQLite store through Room, and hands out one
 * shared instance of each DAO. createOpenHelper wraps a RoomOpenHelper.Delegate, and Room calls
 * its createAllTables, dropAllTables, onOpen and onValidateSchema while it creates, migrates,
 * rebuilds or opens the file. The CREATE statements and the TableInfo expectations must describe
 * the same thirteen tables, or a migrated file fails validation. createInvalidationTracker names
 * those tables so observers hear of writes, and clearAllTables empties them. The DAO getters
 * lazily build implementations that all take this database object as their connection source.
 */
package ru.selnenor.chat.core.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.selnenor.chat.core.database.dao.AttachmentDao;
import ru.selnenor.chat.core.database.dao.AttachmentDao_Impl;
import ru.selnenor.chat.core.database.dao.ChatDao;
import ru.selnenor.chat.core.database.dao.ChatDao_Impl;
import ru.selnenor.chat.core.database.dao.ChatDraftDao;
import ru.selnenor.chat.core.database.dao.ChatDraftDao_Impl;
import ru.selnenor.chat.core.database.dao.ChatFolderDao;
import ru.selnenor.chat.core.database.dao.ChatFolderDao_Impl;
import ru.selnenor.chat.core.database.dao.ChatPrefetchStateDao;
import ru.selnenor.chat.core.database.dao.ChatPrefetchStateDao_Impl;
import ru.selnenor.chat.core.database.dao.ChatStateDao;
import ru.selnenor.chat.core.database.dao.ChatStateDao_Impl;
import ru.selnenor.chat.core.database.dao.MessageDao;
import ru.selnenor.chat.core.database.dao.MessageDao_Impl;
import ru.selnenor.chat.core.database.dao.MessageReactionDao;
import ru.selnenor.chat.core.database.dao.MessageReactionDao_Impl;
import ru.selnenor.chat.core.database.dao.MessageTranslationDao;
import ru.selnenor.chat.core.database.dao.MessageTranslationDao_Impl;
import ru.selnenor.chat.core.database.dao.OutboxDao;
import ru.selnenor.chat.core.database.dao.OutboxDao_Impl;
import ru.selnenor.chat.core.database.dao.ScheduledMessageDao;
import ru.selnenor.chat.core.database.dao.ScheduledMessageDao_Impl;
import ru.selnenor.chat.core.database.dao.SyncStateDao;
import ru.selnenor.chat.core.database.dao.SyncStateDao_Impl;
import ru.selnenor.chat.core.database.dao.UserPrefDao;
import ru.selnenor.chat.core.database.dao.UserPrefDao_Impl;

/**
 * Room implementation of [AppChatDatabase], schema version 25. createAllTables builds the same
 * tables, columns, keys and indices that a version 1 database reaches through ChatDbMigrations.ALL,
 * and onValidateSchema checks that schema after every migration.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppChatDatabase_Impl extends AppChatDatabase {
  // Each DAO slot stays null until its getter first runs. The volatile modifier makes an instance
  // written under the lock visible to threads that read the field without locking, and the
  // getters' first, unlocked check depends on that.
  private volatile ChatDao _chatDao;

  private volatile MessageDao _messageDao;

  private volatile SyncStateDao _syncStateDao;

  private volatile AttachmentDao _attachmentDao;

  private volatile OutboxDao _outboxDao;

  private volatile MessageReactionDao _messageReactionDao;

  private volatile ChatDraftDao _chatDraftDao;

  private volatile MessageTranslationDao _messageTranslationDao;

  private volatile ChatStateDao _chatStateDao;

  private volatile ScheduledMessageDao _scheduledMessageDao;

  private volatile UserPrefDao _userPrefDao;

  private volatile ChatFolderDao _chatFolderDao;

  private volatile ChatPrefetchStateDao _chatPrefetchStateDao;

  // RoomDatabase calls this during init with the builder's configuration. The helper it returns
  // opens the file only when a connection is first requested, and only then do the delegate
  // callbacks below run.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // RoomOpenHelper compares version 25 with the file's stored user_version, and a different
    // stored version sends it down the migration path. The two strings after the delegate are the
    // identity hash and a legacy hash, which are checked against room_master_table on open, so the
    // value written at the end of createAllTables must stay equal to the first of them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(25) {
      // Runs for a new file, and again after dropAllTables on a destructive rebuild. IF NOT EXISTS
      // stops any statement from failing when its table or index is already present. messages is
      // created before attachments and message_reactions, whose foreign keys name it, although
      // SQLite checks such a reference only when rows are written.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // server_id is the only primary key, and chats has no secondary index. The nullable
        // columns such as hidden_at, pinned_order and auto_delete_ttl_seconds have no default, so
        // an insert that omits them stores NULL. Every NOT NULL column here also lacks a default
        // and must be supplied on each insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`server_id` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `last_message_id` TEXT, `last_message_ts` INTEGER NOT NULL, `last_message_preview` TEXT, `last_message_sender_id` TEXT, `last_message_sender_name` TEXT, `unread_count` INTEGER NOT NULL, `notification_mute_until` INTEGER NOT NULL, `notification_mute_level` TEXT, `member_role` TEXT NOT NULL, `hidden_at` INTEGER, `pinned_order` INTEGER, `archived` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `members_json` TEXT, `last_message_status` TEXT, `last_read_message_id` TEXT, `allowed_reactions_json` TEXT, `auto_delete_ttl_seconds` INTEGER, `wallpaper_preset_id` TEXT, `wallpaper_color` TEXT, `wallpaper_image_url` TEXT, PRIMARY KEY(`server_id`))");
        // rowId is a local AUTOINCREMENT key, and attachments and message_reactions point at it,
        // so their rows can reference a message whose nullable server_id is still NULL. With
        // AUTOINCREMENT, SQLite never hands out a rowId again, even after the highest row is
        // deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client_id` TEXT NOT NULL, `server_id` TEXT, `chat_id` TEXT NOT NULL, `sender_id` TEXT NOT NULL, `sender_name` TEXT, `body` TEXT NOT NULL, `ts` INTEGER NOT NULL, `edit_date` INTEGER, `is_deleted` INTEGER NOT NULL, `is_bot` INTEGER NOT NULL, `server_seq` INTEGER NOT NULL, `status` INTEGER NOT NULL, `read_state` INTEGER NOT NULL, `reply_to_id` TEXT, `reply_to_sender_name` TEXT, `reply_to_body` TEXT, `reply_count` INTEGER NOT NULL, `reaction_viewed_by_me` INTEGER NOT NULL, `media_group_id` TEXT, `forward_from_user_id` TEXT, `forward_from_user_name` TEXT, `forward_date` INTEGER NOT NULL, `entities_json` TEXT, `reply_markup_json` TEXT, `poll_json` TEXT, `checklist_json` TEXT, `geo_json` TEXT, `call_json` TEXT)");
        // client_id must be unique across all chats, so a second row with the same client_id fails
        // unless the statement uses a conflict strategy such as REPLACE or IGNORE.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_client_id` ON `messages` (`client_id`)");
        // This is a unique index on a nullable column, and SQLite treats NULLs as distinct. Any
        // number of rows may have server_id NULL, but two rows with server_id 'a' conflict.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_server_id` ON `messages` (`server_id`)");
        // The composite index is sorted by chat_id, then server_seq. A filter on chat_id alone can
        // use it, but a filter on server_seq alone cannot. Within one chat it yields rows in
        // server_seq order, so a server_seq range inside a chat is an index range.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chat_id_server_seq` ON `messages` (`chat_id`, `server_seq`)");
        // id is a plain INTEGER primary key without AUTOINCREMENT, so the writer chooses it.
        // last_ack_seq and updated_at have no default and must be set on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`id` INTEGER NOT NULL, `last_ack_seq` INTEGER NOT NULL, `session_id` TEXT, `resume_url` TEXT, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // ON DELETE CASCADE removes every attachment whose message_row_id matches a deleted
        // messages.rowId. For example, deleting message rowId 7 also deletes the attachments with
        // message_row_id 7. This happens only while foreign_keys is ON for the connection.
        // is_round alone carries DEFAULT 0, and onValidateSchema expects that same default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_row_id` INTEGER NOT NULL, `remote_url` TEXT, `local_path` TEXT, `mime` TEXT NOT NULL, `media_type` TEXT NOT NULL, `file_name` TEXT, `size` INTEGER NOT NULL, `width` INTEGER, `height` INTEGER, `duration_ms` INTEGER, `blur_hash` TEXT, `thumb_url` TEXT, `aes_key` BLOB, `hmac` BLOB, `waveform` BLOB, `voice_transcript` TEXT, `is_round` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`message_row_id`) REFERENCES `messages`(`rowId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the child key column, so a cascade from messages, or a read of one message's
        // attachments, finds rows through the index instead of scanning the whole attachments
        // table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_message_row_id` ON `attachments` (`message_row_id`)");
        // attempts, next_retry_at and status carry defaults. An insert that gives only
        // operation_type, payload_json and created_at therefore stores attempts 0, next_retry_at 0
        // and status 'pending'.
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `operation_type` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `attempts` INTEGER NOT NULL DEFAULT 0, `last_error` TEXT, `next_retry_at` INTEGER NOT NULL DEFAULT 0, `status` TEXT NOT NULL DEFAULT 'pending')");
        // The index is ordered by status, then next_retry_at. Rows with one status can be read as
        // a next_retry_at range through it, for example status 'pending' with next_retry_at at or
        // below the current time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_outbox_ready` ON `outbox` (`status`, `next_retry_at`)");
        // The index is ordered by operation_type, then created_at, so the rows of one operation
        // type can be read oldest first without a separate sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_outbox_type_order` ON `outbox` (`operation_type`, `created_at`)");
        // The foreign key is DEFERRABLE INITIALLY DEFERRED. Inside a transaction a reaction may
        // point at a rowId that does not exist yet; SQLite checks the reference at COMMIT and
        // rejects the commit if it still dangles. Deleting the parent message still cascades to
        // its reactions.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_reactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` TEXT NOT NULL, `message_row_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `user_name` TEXT, `emoji` TEXT NOT NULL, `created_at` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`message_row_id`) REFERENCES `messages`(`rowId`) ON UPDATE NO ACTION ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
        // server_id is NOT NULL and unique here, so each server reaction id maps to exactly one
        // row, and a repeated insert of the same id conflicts.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_reactions_server_id` ON `message_reactions` (`server_id`)");
        // Lets the cascade from messages, and reads of one message's reactions, find rows by
        // message_row_id through the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_reactions_message_row_id` ON `message_reactions` (`message_row_id`)");
        // The table is keyed by chat_id alone, so each chat holds at most one draft row, and
        // saving again for the same chat has to update or replace that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_drafts` (`chat_id` TEXT NOT NULL, `text` TEXT NOT NULL, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`chat_id`))");
        // Holds one row per chat. All six columns are NOT NULL without defaults, so every insert
        // must set each sequence value and has_more_history, which is stored as an INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_state` (`chat_id` TEXT NOT NULL, `last_read_seq` INTEGER NOT NULL, `last_delivered_seq` INTEGER NOT NULL, `min_cached_seq` INTEGER NOT NULL, `newest_cached_seq` INTEGER NOT NULL, `has_more_history` INTEGER NOT NULL, PRIMARY KEY(`chat_id`))");
        // id is a TEXT primary key. sender_name and content default to the empty string, status to
        // 'pending', and media_file_size, created_at and updated_at to 0. scheduled_at has no
        // default and must be given, while media_width and media_height stay NULL when omitted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `scheduled_messages` (`id` TEXT NOT NULL, `room_id` TEXT NOT NULL, `sender_id` TEXT NOT NULL, `sender_name` TEXT NOT NULL DEFAULT '', `client_id` TEXT, `content` TEXT NOT NULL DEFAULT '', `reply_to_message_id` TEXT, `reply_to_sender_id` TEXT, `reply_to_sender_name` TEXT, `reply_to_content` TEXT, `media_url` TEXT, `media_type` TEXT, `media_file_name` TEXT, `media_mime_type` TEXT, `media_file_size` INTEGER NOT NULL DEFAULT 0, `media_width` INTEGER, `media_height` INTEGER, `media_blur_hash` TEXT, `media_thumb_url` TEXT, `entities_json` TEXT, `scheduled_at` INTEGER NOT NULL, `status` TEXT NOT NULL DEFAULT 'pending', `created_at` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // The index is ordered by room_id, then scheduled_at, so one room's scheduled rows can be
        // read in time order through it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_scheduled_messages_room_id_scheduled_at` ON `scheduled_messages` (`room_id`, `scheduled_at`)");
        // A text key–value table. value is NOT NULL, so each stored preference needs non-null
        // text, and an absent preference is simply an absent row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_prefs` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        // The composite primary key is (message_id, target_lang). ('m1','en') and ('m1','de') can
        // both exist, but a second ('m1','en') conflicts. There is no foreign key here, so
        // deleting a message leaves its translations in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_translations` (`message_id` TEXT NOT NULL, `target_lang` TEXT NOT NULL, `text` TEXT NOT NULL, `source_lang` TEXT, `created_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`message_id`, `target_lang`))");
        // include_chat_ids_json and include_types_json default to the text [], so a folder
        // inserted without them holds empty JSON arrays rather than NULL, which these NOT NULL
        // columns would reject.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_folders` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `emoji` TEXT, `order_index` INTEGER NOT NULL DEFAULT 0, `include_chat_ids_json` TEXT NOT NULL DEFAULT '[]', `include_types_json` TEXT NOT NULL DEFAULT '[]', `created_at` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // The index is ordered by order_index, then created_at. When a query sorts on both,
        // folders that share an order_index fall back to creation order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_folders_order_index_created_at` ON `chat_folders` (`order_index`, `created_at`)");
        // oldest_ts is stored as TEXT, unlike the INTEGER timestamp columns elsewhere, and done
        // defaults to 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_prefetch_state` (`chat_id` TEXT NOT NULL, `oldest_ts` TEXT, `done` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`chat_id`))");
        // Room's own bookkeeping table. It is left out of dropAllTables, clearAllTables and the
        // invalidation tracker list, so none of them touch it.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE against a fixed id keeps exactly one row, so a rebuild overwrites the
        // stored hash instead of adding a second row. The text must equal the identity hash passed
        // to RoomOpenHelper, or the next open fails.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '310dce120fa04582b08fd9dd5bc3584d')");
      }

      // RoomOpenHelper calls this when no migration path leads to version 25 and the builder
      // allows destructive fallback, and then calls createAllTables, so every row in the thirteen
      // tables is lost. The callbacks' onDestructiveMigration runs after the drops.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `chats`");
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `sync_state`");
        db.execSQL("DROP TABLE IF EXISTS `attachments`");
        db.execSQL("DROP TABLE IF EXISTS `outbox`");
        db.execSQL("DROP TABLE IF EXISTS `message_reactions`");
        db.execSQL("DROP TABLE IF EXISTS `chat_drafts`");
        db.execSQL("DROP TABLE IF EXISTS `chat_state`");
        db.execSQL("DROP TABLE IF EXISTS `scheduled_messages`");
        db.execSQL("DROP TABLE IF EXISTS `user_prefs`");
        db.execSQL("DROP TABLE IF EXISTS `message_translations`");
        db.execSQL("DROP TABLE IF EXISTS `chat_folders`");
        db.execSQL("DROP TABLE IF EXISTS `chat_prefetch_state`");
        // mCallbacks holds the callbacks added through the database builder and is null when none
        // were added. Copying it into a local reads the field once for the null check and the
        // loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables for a new file, so the builder callbacks see the complete
      // schema and can seed rows into it.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after RoomOpenHelper has checked the stored identity hash, whether the
      // file was just created, migrated or already current.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stores the open connection in the base class first, so any code reached from the tracker
        // setup or the callbacks below that goes through this database object finds it set.
        mDatabase = db;
        // attachments and message_reactions cascade from messages, which needs enforced foreign keys.
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before the migrations. DBUtil.dropFtsSyncTriggers removes Room's FTS sync triggers;
      // this schema has no FTS tables and an empty shadow-table map, so there are none of its own
      // to drop.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: onPreMigrate removed nothing this schema relies on, so there is nothing to
      // rebuild after the migrations.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each Column takes a name, a declared type, a NOT NULL flag, a position in the primary
        // key (0 for none, 1 for the first key column) and default SQL text. Types are compared by
        // affinity, so TEXT and VARCHAR both count as TEXT. The map capacity of 25 equals the
        // column count but only sizes the map.
        final HashMap<String, TableInfo.Column> _columnsChats = new HashMap<String, TableInfo.Column>(25);
        _columnsChats.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_message_id", new TableInfo.Column("last_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_message_ts", new TableInfo.Column("last_message_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_message_preview", new TableInfo.Column("last_message_preview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_message_sender_id", new TableInfo.Column("last_message_sender_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_message_sender_name", new TableInfo.Column("last_message_sender_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("notification_mute_until", new TableInfo.Column("notification_mute_until", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("notification_mute_level", new TableInfo.Column("notification_mute_level", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("member_role", new TableInfo.Column("member_role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("hidden_at", new TableInfo.Column("hidden_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("pinned_order", new TableInfo.Column("pinned_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("members_json", new TableInfo.Column("members_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_message_status", new TableInfo.Column("last_message_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("last_read_message_id", new TableInfo.Column("last_read_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("allowed_reactions_json", new TableInfo.Column("allowed_reactions_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("auto_delete_ttl_seconds", new TableInfo.Column("auto_delete_ttl_seconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("wallpaper_preset_id", new TableInfo.Column("wallpaper_preset_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("wallpaper_color", new TableInfo.Column("wallpaper_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("wallpaper_image_url", new TableInfo.Column("wallpaper_image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // chats declares no foreign keys and no indices, so both sets stay empty, and an index
        // that a migration created on chats would make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChats = new TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats);
        final TableInfo _existingChats = TableInfo.read(db, "chats");
        // equals compares the name, columns, foreign keys and indices. The message built below
        // prints the expected and found descriptions, so the differing column or index can be read
        // from the resulting error.
        if (!_infoChats.equals(_existingChats)) {
          return new RoomOpenHelper.ValidationResult(false, "chats(ru.selnenor.chat.core.database.entity.ChatEntity).\n"
                  + " Expected:\n" + _infoChats + "\n"
                  + " Found:\n" + _existingChats);
        }
        // The 29 columns expected for messages, with rowId as the only primary key column at
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(29);
        _columnsMessages.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("client_id", new TableInfo.Column("client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("sender_id", new TableInfo.Column("sender_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("sender_name", new TableInfo.Column("sender_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("edit_date", new TableInfo.Column("edit_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("is_bot", new TableInfo.Column("is_bot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("server_seq", new TableInfo.Column("server_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("read_state", new TableInfo.Column("read_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reply_to_id", new TableInfo.Column("reply_to_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reply_to_sender_name", new TableInfo.Column("reply_to_sender_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reply_to_body", new TableInfo.Column("reply_to_body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reply_count", new TableInfo.Column("reply_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reaction_viewed_by_me", new TableInfo.Column("reaction_viewed_by_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("media_group_id", new TableInfo.Column("media_group_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("forward_from_user_id", new TableInfo.Column("forward_from_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("forward_from_user_name", new TableInfo.Column("forward_from_user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("forward_date", new TableInfo.Column("forward_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("entities_json", new TableInfo.Column("entities_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("reply_markup_json", new TableInfo.Column("reply_markup_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("poll_json", new TableInfo.Column("poll_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("checklist_json", new TableInfo.Column("checklist_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("geo_json", new TableInfo.Column("geo_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("call_json", new TableInfo.Column("call_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // messages references no other table, so its own foreign-key set is empty. The keys that
        // point at it belong to attachments and message_reactions and are checked there.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(3);
        // Indices are compared by name, uniqueness, columns and sort orders. Each name here must
        // match the name used in the CREATE INDEX statements, and the two unique flags mirror
        // UNIQUE INDEX in that DDL.
        _indicesMessages.add(new TableInfo.Index("index_messages_client_id", true, Arrays.asList("client_id"), Arrays.asList("ASC")));
        _indicesMessages.add(new TableInfo.Index("index_messages_server_id", true, Arrays.asList("server_id"), Arrays.asList("ASC")));
        _indicesMessages.add(new TableInfo.Index("index_messages_chat_id_server_seq", false, Arrays.asList("chat_id", "server_seq"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "messages(ru.selnenor.chat.core.database.entity.MessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // sync_state expects a single-column INTEGER key and no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsSyncState = new HashMap<String, TableInfo.Column>(5);
        _columnsSyncState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("last_ack_seq", new TableInfo.Column("last_ack_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("resume_url", new TableInfo.Column("resume_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncState = new TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState);
        final TableInfo _existingSyncState = TableInfo.read(db, "sync_state");
        if (!_infoSyncState.equals(_existingSyncState)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_state(ru.selnenor.chat.core.database.entity.SyncStateEntity).\n"
                  + " Expected:\n" + _infoSyncState + "\n"
                  + " Found:\n" + _existingSyncState);
        }
        // attachments expects 18 columns, including the three BLOB columns and is_round, the only
        // column here with a default.
        final HashMap<String, TableInfo.Column> _columnsAttachments = new HashMap<String, TableInfo.Column>(18);
        _columnsAttachments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("message_row_id", new TableInfo.Column("message_row_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("remote_url", new TableInfo.Column("remote_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("local_path", new TableInfo.Column("local_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("mime", new TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("media_type", new TableInfo.Column("media_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("width", new TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("blur_hash", new TableInfo.Column("blur_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("thumb_url", new TableInfo.Column("thumb_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("aes_key", new TableInfo.Column("aes_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("hmac", new TableInfo.Column("hmac", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("waveform", new TableInfo.Column("waveform", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("voice_transcript", new TableInfo.Column("voice_transcript", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is given as the text 0 to match DEFAULT 0 in the CREATE statement. For a
        // column expected with a default, a found column without that default does not compare
        // equal.
        _columnsAttachments.put("is_round", new TableInfo.Column("is_round", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachments = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // child columns and the parent columns, matching ON DELETE CASCADE ON UPDATE NO ACTION in
        // the DDL.
        _foreignKeysAttachments.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", Arrays.asList("message_row_id"), Arrays.asList("rowId")));
        final HashSet<TableInfo.Index> _indicesAttachments = new HashSet<TableInfo.Index>(1);
        _indicesAttachments.add(new TableInfo.Index("index_attachments_message_row_id", false, Arrays.asList("message_row_id"), Arrays.asList("ASC")));
        final TableInfo _infoAttachments = new TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments);
        final TableInfo _existingAttachments = TableInfo.read(db, "attachments");
        if (!_infoAttachments.equals(_existingAttachments)) {
          return new RoomOpenHelper.ValidationResult(false, "attachments(ru.selnenor.chat.core.database.entity.AttachmentEntity).\n"
                  + " Expected:\n" + _infoAttachments + "\n"
                  + " Found:\n" + _existingAttachments);
        }
        // outbox expects eight columns, three of which carry defaults, and the two composite
        // indices.
        final HashMap<String, TableInfo.Column> _columnsOutbox = new HashMap<String, TableInfo.Column>(8);
        _columnsOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("operation_type", new TableInfo.Column("operation_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("next_retry_at", new TableInfo.Column("next_retry_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // 'pending' keeps its quotes because a default is compared as SQL text exactly as SQLite
        // stores it, while numeric defaults such as attempts appear bare.
        _columnsOutbox.put("status", new TableInfo.Column("status", "TEXT", true, 0, "'pending'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOutbox = new HashSet<TableInfo.Index>(2);
        _indicesOutbox.add(new TableInfo.Index("idx_outbox_ready", false, Arrays.asList("status", "next_retry_at"), Arrays.asList("ASC", "ASC")));
        _indicesOutbox.add(new TableInfo.Index("idx_outbox_type_order", false, Arrays.asList("operation_type", "created_at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOutbox = new TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox);
        final TableInfo _existingOutbox = TableInfo.read(db, "outbox");
        if (!_infoOutbox.equals(_existingOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "outbox(ru.selnenor.chat.core.database.entity.OutboxEntity).\n"
                  + " Expected:\n" + _infoOutbox + "\n"
                  + " Found:\n" + _existingOutbox);
        }
        // message_reactions expects seven columns, and created_at is the only one with a default.
        final HashMap<String, TableInfo.Column> _columnsMessageReactions = new HashMap<String, TableInfo.Column>(7);
        _columnsMessageReactions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("message_row_id", new TableInfo.Column("message_row_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("emoji", new TableInfo.Column("emoji", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageReactions = new HashSet<TableInfo.ForeignKey>(1);
        // TableInfo.ForeignKey has no deferrable flag, so the DEFERRABLE INITIALLY DEFERRED clause
        // in the DDL is not part of this comparison. Only the table, the two actions and the
        // column lists are compared.
        _foreignKeysMessageReactions.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", Arrays.asList("message_row_id"), Arrays.asList("rowId")));
        final HashSet<TableInfo.Index> _indicesMessageReactions = new HashSet<TableInfo.Index>(2);
        _indicesMessageReactions.add(new TableInfo.Index("index_message_reactions_server_id", true, Arrays.asList("server_id"), Arrays.asList("ASC")));
        _indicesMessageReactions.add(new TableInfo.Index("index_message_reactions_message_row_id", false, Arrays.asList("message_row_id"), Arrays.asList("ASC")));
        final TableInfo _infoMessageReactions = new TableInfo("message_reactions", _columnsMessageReactions, _foreignKeysMessageReactions, _indicesMessageReactions);
        final TableInfo _existingMessageReactions = TableInfo.read(db, "message_reactions");
        if (!_infoMessageReactions.equals(_existingMessageReactions)) {
          return new RoomOpenHelper.ValidationResult(false, "message_reactions(ru.selnenor.chat.core.database.entity.MessageReactionEntity).\n"
                  + " Expected:\n" + _infoMessageReactions + "\n"
                  + " Found:\n" + _existingMessageReactions);
        }
        // chat_drafts expects chat_id as its sole key and a default of 0 only on updated_at.
        final HashMap<String, TableInfo.Column> _columnsChatDrafts = new HashMap<String, TableInfo.Column>(3);
        _columnsChatDrafts.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatDrafts.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatDrafts.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatDrafts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatDrafts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatDrafts = new TableInfo("chat_drafts", _columnsChatDrafts, _foreignKeysChatDrafts, _indicesChatDrafts);
        final TableInfo _existingChatDrafts = TableInfo.read(db, "chat_drafts");
        if (!_infoChatDrafts.equals(_existingChatDrafts)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_drafts(ru.selnenor.chat.core.database.entity.ChatDraftEntity).\n"
                  + " Expected:\n" + _infoChatDrafts + "\n"
                  + " Found:\n" + _existingChatDrafts);
        }
        // chat_state expects six NOT NULL columns with no defaults, keyed by chat_id.
        final HashMap<String, TableInfo.Column> _columnsChatState = new HashMap<String, TableInfo.Column>(6);
        _columnsChatState.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatState.put("last_read_seq", new TableInfo.Column("last_read_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatState.put("last_delivered_seq", new TableInfo.Column("last_delivered_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatState.put("min_cached_seq", new TableInfo.Column("min_cached_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatState.put("newest_cached_seq", new TableInfo.Column("newest_cached_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatState.put("has_more_history", new TableInfo.Column("has_more_history", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatState = new TableInfo("chat_state", _columnsChatState, _foreignKeysChatState, _indicesChatState);
        final TableInfo _existingChatState = TableInfo.read(db, "chat_state");
        if (!_infoChatState.equals(_existingChatState)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_state(ru.selnenor.chat.core.database.entity.ChatStateEntity).\n"
                  + " Expected:\n" + _infoChatState + "\n"
                  + " Found:\n" + _existingChatState);
        }
        // scheduled_messages expects 24 columns and one composite index on room_id and
        // scheduled_at.
        final HashMap<String, TableInfo.Column> _columnsScheduledMessages = new HashMap<String, TableInfo.Column>(24);
        _columnsScheduledMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("room_id", new TableInfo.Column("room_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("sender_id", new TableInfo.Column("sender_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // '' is the SQL empty-string literal as SQLite reports DEFAULT '', so the quotes belong to
        // the compared text.
        _columnsScheduledMessages.put("sender_name", new TableInfo.Column("sender_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("client_id", new TableInfo.Column("client_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("reply_to_message_id", new TableInfo.Column("reply_to_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("reply_to_sender_id", new TableInfo.Column("reply_to_sender_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("reply_to_sender_name", new TableInfo.Column("reply_to_sender_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("reply_to_content", new TableInfo.Column("reply_to_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_url", new TableInfo.Column("media_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_file_name", new TableInfo.Column("media_file_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_mime_type", new TableInfo.Column("media_mime_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_file_size", new TableInfo.Column("media_file_size", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_width", new TableInfo.Column("media_width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_height", new TableInfo.Column("media_height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_blur_hash", new TableInfo.Column("media_blur_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("media_thumb_url", new TableInfo.Column("media_thumb_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("entities_json", new TableInfo.Column("entities_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("scheduled_at", new TableInfo.Column("scheduled_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, "'pending'", TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledMessages.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduledMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduledMessages = new HashSet<TableInfo.Index>(1);
        _indicesScheduledMessages.add(new TableInfo.Index("index_scheduled_messages_room_id_scheduled_at", false, Arrays.asList("room_id", "scheduled_at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoScheduledMessages = new TableInfo("scheduled_messages", _columnsScheduledMessages, _foreignKeysScheduledMessages, _indicesScheduledMessages);
        final TableInfo _existingScheduledMessages = TableInfo.read(db, "scheduled_messages");
        if (!_infoScheduledMessages.equals(_existingScheduledMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "scheduled_messages(ru.selnenor.chat.core.database.entity.ScheduledMessageEntity).\n"
                  + " Expected:\n" + _infoScheduledMessages + "\n"
                  + " Found:\n" + _existingScheduledMessages);
        }
        // user_prefs expects two TEXT columns with key as the primary key.
        final HashMap<String, TableInfo.Column> _columnsUserPrefs = new HashMap<String, TableInfo.Column>(2);
        _columnsUserPrefs.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPrefs.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserPrefs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserPrefs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserPrefs = new TableInfo("user_prefs", _columnsUserPrefs, _foreignKeysUserPrefs, _indicesUserPrefs);
        final TableInfo _existingUserPrefs = TableInfo.read(db, "user_prefs");
        if (!_infoUserPrefs.equals(_existingUserPrefs)) {
          return new RoomOpenHelper.ValidationResult(false, "user_prefs(ru.selnenor.chat.core.database.entity.UserPrefEntity).\n"
                  + " Expected:\n" + _infoUserPrefs + "\n"
                  + " Found:\n" + _existingUserPrefs);
        }
        // The key positions 1 and 2 record the primary key order as message_id, then target_lang,
        // as declared in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsMessageTranslations = new HashMap<String, TableInfo.Column>(5);
        _columnsMessageTranslations.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageTranslations.put("target_lang", new TableInfo.Column("target_lang", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageTranslations.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageTranslations.put("source_lang", new TableInfo.Column("source_lang", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageTranslations.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageTranslations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageTranslations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageTranslations = new TableInfo("message_translations", _columnsMessageTranslations, _foreignKeysMessageTranslations, _indicesMessageTranslations);
        final TableInfo _existingMessageTranslations = TableInfo.read(db, "message_translations");
        if (!_infoMessageTranslations.equals(_existingMessageTranslations)) {
          return new RoomOpenHelper.ValidationResult(false, "message_translations(ru.selnenor.chat.core.database.entity.MessageTranslationEntity).\n"
                  + " Expected:\n" + _infoMessageTranslations + "\n"
                  + " Found:\n" + _existingMessageTranslations);
        }
        // chat_folders expects defaults on five of its eight columns, including the JSON columns'
        // text [].
        final HashMap<String, TableInfo.Column> _columnsChatFolders = new HashMap<String, TableInfo.Column>(8);
        _columnsChatFolders.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatFolders.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatFolders.put("emoji", new TableInfo.Column("emoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatFolders.put("order_index", new TableInfo.Column("order_index", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // The default is written as '[]' with quotes because that is how SQLite reports the text
        // literal.
        _columnsChatFolders.put("include_chat_ids_json", new TableInfo.Column("include_chat_ids_json", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
        _columnsChatFolders.put("include_types_json", new TableInfo.Column("include_types_json", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
        _columnsChatFolders.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsChatFolders.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatFolders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatFolders = new HashSet<TableInfo.Index>(1);
        _indicesChatFolders.add(new TableInfo.Index("index_chat_folders_order_index_created_at", false, Arrays.asList("order_index", "created_at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoChatFolders = new TableInfo("chat_folders", _columnsChatFolders, _foreignKeysChatFolders, _indicesChatFolders);
        final TableInfo _existingChatFolders = TableInfo.read(db, "chat_folders");
        if (!_infoChatFolders.equals(_existingChatFolders)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_folders(ru.selnenor.chat.core.database.entity.ChatFolderEntity).\n"
                  + " Expected:\n" + _infoChatFolders + "\n"
                  + " Found:\n" + _existingChatFolders);
        }
        // chat_prefetch_state expects oldest_ts as nullable TEXT and done as an INTEGER with
        // default 0.
        final HashMap<String, TableInfo.Column> _columnsChatPrefetchState = new HashMap<String, TableInfo.Column>(3);
        _columnsChatPrefetchState.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatPrefetchState.put("oldest_ts", new TableInfo.Column("oldest_ts", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatPrefetchState.put("done", new TableInfo.Column("done", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatPrefetchState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatPrefetchState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatPrefetchState = new TableInfo("chat_prefetch_state", _columnsChatPrefetchState, _foreignKeysChatPrefetchState, _indicesChatPrefetchState);
        final TableInfo _existingChatPrefetchState = TableInfo.read(db, "chat_prefetch_state");
        if (!_infoChatPrefetchState.equals(_existingChatPrefetchState)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_prefetch_state(ru.selnenor.chat.core.database.entity.ChatPrefetchStateEntity).\n"
                  + " Expected:\n" + _infoChatPrefetchState + "\n"
                  + " Found:\n" + _existingChatPrefetchState);
        }
        // Reached only when all thirteen tables matched. RoomOpenHelper then goes on to
        // onPostMigrate and records the identity hash.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "310dce120fa04582b08fd9dd5bc3584d", "cd15e4ecad1c4431d04e7dc8d62ccdcd");
    // Passes the file name and the RoomOpenHelper callback to the factory supplied by the builder.
    // A null config.name gives an in-memory database with the framework helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory chooses the SQLite implementation. Nothing is opened here; the callbacks run
    // when a caller first asks this helper for a database.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Both maps are empty because the schema has no FTS shadow tables and no views. Registering an
  // observer on a table name that is not in this list fails with an error, so each new table has
  // to be added here.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chats","messages","sync_state","attachments","outbox","message_reactions","chat_drafts","chat_state","scheduled_messages","user_prefs","message_translations","chat_folders","chat_prefetch_state");
  }

  // Deletes every row of the thirteen tables in one transaction and then compacts the file.
  // assertNotMainThread throws when this is called on the main thread, unless the builder allowed
  // main-thread queries.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // Takes the writable connection before the transaction starts, so the finally block can
    // checkpoint and vacuum through it afterwards.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses RoomDatabase's transaction rather than one begun on _db directly, so Room's
      // invalidation tracking sees the transaction and notifies observers of the cleared tables
      // when it ends.
      super.beginTransaction();
      // Foreign keys are checked at commit, so the order of the deletes does not matter.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `chats`");
      // DELETE without WHERE leaves each AUTOINCREMENT table's sqlite_sequence entry in place, so
      // new rowId and id values continue past the old maximum after clearing.
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `sync_state`");
      _db.execSQL("DELETE FROM `attachments`");
      _db.execSQL("DELETE FROM `outbox`");
      _db.execSQL("DELETE FROM `message_reactions`");
      _db.execSQL("DELETE FROM `chat_drafts`");
      _db.execSQL("DELETE FROM `chat_state`");
      _db.execSQL("DELETE FROM `scheduled_messages`");
      _db.execSQL("DELETE FROM `user_prefs`");
      _db.execSQL("DELETE FROM `message_translations`");
      _db.execSQL("DELETE FROM `chat_folders`");
      _db.execSQL("DELETE FROM `chat_prefetch_state`");
      // Without this call, endTransaction rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction in every case and commits only if setTransactionSuccessful ran. If
      // any delete throws, all deletes are rolled back, and the checkpoint and vacuum below still
      // run.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file. The cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When clearAllTables runs within an outer
      // caller's transaction, which endTransaction leaves open, the vacuum is skipped and the file
      // keeps its size.
      if (!_db.inTransaction()) {
        // Rebuilds the database file so the pages freed by the deletes are returned.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports. When the database
  // is built, Room compares these against the converter instances given to the builder and throws
  // if a required one is missing.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatDao.class, ChatDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncStateDao.class, SyncStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentDao.class, AttachmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OutboxDao.class, OutboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageReactionDao.class, MessageReactionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatDraftDao.class, ChatDraftDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageTranslationDao.class, MessageTranslationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatStateDao.class, ChatStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScheduledMessageDao.class, ScheduledMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserPrefDao.class, UserPrefDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatFolderDao.class, ChatFolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatPrefetchStateDao.class, ChatPrefetchStateDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are required, so a new empty set is returned on each call.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Room merges this list with the migrations given to the builder, so an empty list adds nothing
  // to the upgrade path.
  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Every step is a manual migration in ChatDbMigrations.ALL.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The unlocked read returns an existing instance without locking,
  // and the second check under the lock stops two threads that both saw null from building two
  // instances. The lock is this database object, and each DAO implementation receives the same
  // object as its connection source.
  @Override
  public ChatDao chatDao() {
    if (_chatDao != null) {
      return _chatDao;
    } else {
      synchronized(this) {
        if(_chatDao == null) {
          _chatDao = new ChatDao_Impl(this);
        }
        return _chatDao;
      }
    }
  }

  // Follows the same pattern as chatDao. MessageDao_Impl is built once per database object and is
  // then shared by every later caller on any thread.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  // The null check outside the lock relies on _syncStateDao being volatile, so a reader never sees
  // a reference to a half-built SyncStateDao_Impl.
  @Override
  public SyncStateDao syncStateDao() {
    if (_syncStateDao != null) {
      return _syncStateDao;
    } else {
      synchronized(this) {
        if(_syncStateDao == null) {
          _syncStateDao = new SyncStateDao_Impl(this);
        }
        return _syncStateDao;
      }
    }
  }

  // Nothing here resets the field, so the cached AttachmentDao_Impl is returned for the whole life
  // of this object, even after the database closes.
  @Override
  public AttachmentDao attachmentDao() {
    if (_attachmentDao != null) {
      return _attachmentDao;
    } else {
      synchronized(this) {
        if(_attachmentDao == null) {
          _attachmentDao = new AttachmentDao_Impl(this);
        }
        return _attachmentDao;
      }
    }
  }

  // Only the first call constructs OutboxDao_Impl under the lock; later calls take the unlocked
  // branch and return the cached instance.
  @Override
  public OutboxDao outboxDao() {
    if (_outboxDao != null) {
      return _outboxDao;
    } else {
      synchronized(this) {
        if(_outboxDao == null) {
          _outboxDao = new OutboxDao_Impl(this);
        }
        return _outboxDao;
      }
    }
  }

  // The field is set once and never cleared, so every caller gets the same MessageReactionDao
  // instance.
  @Override
  public MessageReactionDao messageReactionDao() {
    if (_messageReactionDao != null) {
      return _messageReactionDao;
    } else {
      synchronized(this) {
        if(_messageReactionDao == null) {
          _messageReactionDao = new MessageReactionDao_Impl(this);
        }
        return _messageReactionDao;
      }
    }
  }

  // Two threads that both reach the synchronized block with a null field still get one
  // ChatDraftDao_Impl, because the second thread sees the first one's assignment under the lock.
  @Override
  public ChatDraftDao chatDraftDao() {
    if (_chatDraftDao != null) {
      return _chatDraftDao;
    } else {
      synchronized(this) {
        if(_chatDraftDao == null) {
          _chatDraftDao = new ChatDraftDao_Impl(this);
        }
        return _chatDraftDao;
      }
    }
  }

  // The return inside the synchronized block hands back the instance that this call or a racing
  // call stored.
  @Override
  public MessageTranslationDao messageTranslationDao() {
    if (_messageTranslationDao != null) {
      return _messageTranslationDao;
    } else {
      synchronized(this) {
        if(_messageTranslationDao == null) {
          _messageTranslationDao = new MessageTranslationDao_Impl(this);
        }
        return _messageTranslationDao;
      }
    }
  }

  // Locks on this, like every other getter, so at most one DAO is constructed at a time across all
  // the getters.
  @Override
  public ChatStateDao chatStateDao() {
    if (_chatStateDao != null) {
      return _chatStateDao;
    } else {
      synchronized(this) {
        if(_chatStateDao == null) {
          _chatStateDao = new ChatStateDao_Impl(this);
        }
        return _chatStateDao;
      }
    }
  }

  // ScheduledMessageDao_Impl receives this database, and with it the same open helper and
  // invalidation tracker that the other DAOs use.
  @Override
  public ScheduledMessageDao scheduledMessageDao() {
    if (_scheduledMessageDao != null) {
      return _scheduledMessageDao;
    } else {
      synchronized(this) {
        if(_scheduledMessageDao == null) {
          _scheduledMessageDao = new ScheduledMessageDao_Impl(this);
        }
        return _scheduledMessageDao;
      }
    }
  }

  // The first call to userPrefDao builds the implementation; before that the field stays null and
  // no UserPrefDao exists.
  @Override
  public UserPrefDao userPrefDao() {
    if (_userPrefDao != null) {
      return _userPrefDao;
    } else {
      synchronized(this) {
        if(_userPrefDao == null) {
          _userPrefDao = new UserPrefDao_Impl(this);
        }
        return _userPrefDao;
      }
    }
  }

  // Returns the single ChatFolderDao_Impl for this database object, creating it under the shared
  // lock on the first call.
  @Override
  public ChatFolderDao chatFolderDao() {
    if (_chatFolderDao != null) {
      return _chatFolderDao;
    } else {
      synchronized(this) {
        if(_chatFolderDao == null) {
          _chatFolderDao = new ChatFolderDao_Impl(this);
        }
        return _chatFolderDao;
      }
    }
  }

  // The last of the thirteen getters, one for each table in the invalidation tracker list, built
  // with the same locking and caching as the others.
  @Override
  public ChatPrefetchStateDao chatPrefetchStateDao() {
    if (_chatPrefetchStateDao != null) {
      return _chatPrefetchStateDao;
    } else {
      synchronized(this) {
        if(_chatPrefetchStateDao == null) {
          _chatPrefetchStateDao = new ChatPrefetchStateDao_Impl(this);
        }
        return _chatPrefetchStateDao;
      }
    }
  }
}
