/*
 * Keeps the message cache in SQLite through Room and turns each cursor row back into a
 * MessageEntity, looking columns up by name. The chat list and the newest-message reads also
 * gather the attachments and reactions of every returned rowId, each with one extra query, and
 * pair them with their message. Writes of a fixed shape reuse statements made in the constructor.
 * Writes over a list of ids build their SQL on each call, with one placeholder per id. Each write
 * runs between beginTransaction and endTransaction, which nests inside a transaction the caller
 * already holds. The three upsert methods run the interface's own default logic inside one
 * transaction, so its lookups, optional delete and rewrite commit together.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.selnenor.chat.core.database.entity.AttachmentEntity;
import ru.selnenor.chat.core.database.entity.MessageEntity;
import ru.selnenor.chat.core.database.entity.MessageReactionEntity;
import ru.selnenor.chat.core.database.entity.MessageWithAttachments;

/**
 * Room implementation of [MessageDao] over `messages`, with attachments and reactions
 * fetched per rowId for [MessageWithAttachments].
 */
@SuppressWarnings("unchecked")
public final class MessageDao_Impl implements MessageDao {
  /**
   * The database every statement runs against. Its transactions wrap each write here. The flow
   * from observeByChat listens to this same database, which is how writes made through this class
   * reach that flow.
   */
  private final RoomDatabase __db;

  /**
   * Shared by insertIgnore and insertIgnoreOne, so a change to its column list or bind order
   * changes both insert paths at once.
   */
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  /**
   * Used only by update in this class. The upsert path calls update once it has settled which
   * rowId to keep.
   */
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __updateAdapterOfMessageEntity;

  /**
   * Each statement of this kind is handed out with acquire and returned with release. Every one
   * covers a query whose placeholder count never changes, which is why the list-based updates
   * further down cannot use one.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusByClientId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusByRowId;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePollJsonByServerId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateChecklistJsonByServerId;

  private final SharedSQLiteStatement __preparedStmtOfIncrementReplyCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVoiceTranscript;

  /**
   * Used by the upsert path to drop the local pending row when the server's copy is already stored
   * under another rowId.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRowId;

  /**
   * Removes every row of one chat, whatever its state.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByChat;

  /**
   * Only creates the adapter and statement objects. No SQL is compiled here: each statement is
   * compiled the first time it is acquired, so building this object does not touch the database.
   */
  public MessageDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL, so SQLite assigns the next free rowid. An
        // entity with rowId 0 gets a fresh id, while one with rowId 42 is stored as 42, or skipped
        // if 42 is taken. OR IGNORE makes any clash on a unique column skip the row instead of
        // throwing, which is how a caller can get -1 back. The 29 column names here and the 29
        // bind positions below must stay in the same order.
        return "INSERT OR IGNORE INTO `messages` (`rowId`,`client_id`,`server_id`,`chat_id`,`sender_id`,`sender_name`,`body`,`ts`,`edit_date`,`is_deleted`,`is_bot`,`server_seq`,`status`,`read_state`,`reply_to_id`,`reply_to_sender_name`,`reply_to_body`,`reply_count`,`reaction_viewed_by_me`,`media_group_id`,`forward_from_user_id`,`forward_from_user_name`,`forward_date`,`entities_json`,`reply_markup_json`,`poll_json`,`checklist_json`,`geo_json`,`call_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the placeholders by position, in the order of the column list. Nullable fields bind
      // NULL when absent. Primitives and flags are always bound with a value.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final MessageEntity entity) {
        // Bound as is, even when 0. The nullif in the SQL decides whether SQLite treats it as
        // "assign a new rowid".
        statement.bindLong(1, entity.getRowId());
        if (entity.getClientId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getClientId());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getServerId());
        }
        if (entity.getChatId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getChatId());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderId());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSenderName());
        }
        if (entity.getBody() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getBody());
        }
        // The entity's createdAt goes into the ts column. That column is the second sort key of
        // observeByChat and findNewestNonDeleted, after server_seq.
        statement.bindLong(8, entity.getCreatedAt());
        if (entity.getEditDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getEditDate());
        }
        // Booleans are stored as 1 or 0. The readers further down treat any non-zero integer as
        // true, so the round trip is stable.
        final int _tmp = entity.isDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.isBot() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        // serverSeq is a primitive and never NULL. Every row therefore has a place in the seq
        // ordering and can be tested against the threshold in selectOwnServerIdsByStatusUpToSeq.
        statement.bindLong(12, entity.getServerSeq());
        // status and read state are plain ints. The only rule on their values in this class is the
        // one in updateStatusByServerIdsMonotonic, which treats a larger status as further along.
        statement.bindLong(13, entity.getStatus());
        statement.bindLong(14, entity.getReadState());
        if (entity.getReplyToId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getReplyToId());
        }
        if (entity.getReplyToSenderName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getReplyToSenderName());
        }
        if (entity.getReplyToBody() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getReplyToBody());
        }
        // The stored reply count is overwritten with the entity's value here. Any count raised by
        // incrementReplyCount is replaced if a later write carries a different number.
        statement.bindLong(18, entity.getReplyCount());
        final int _tmp_2 = entity.getReactionViewedByMe() ? 1 : 0;
        statement.bindLong(19, _tmp_2);
        if (entity.getMediaGroupId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getMediaGroupId());
        }
        if (entity.getForwardFromUserId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getForwardFromUserId());
        }
        if (entity.getForwardFromUserName() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getForwardFromUserName());
        }
        // forwardDate is a primitive long and always bound. Only the nullable fields in this list
        // can write NULL.
        statement.bindLong(23, entity.getForwardDate());
        if (entity.getEntitiesJson() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getEntitiesJson());
        }
        if (entity.getReplyMarkupJson() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getReplyMarkupJson());
        }
        if (entity.getPollJson() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getPollJson());
        }
        if (entity.getChecklistJson() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getChecklistJson());
        }
        if (entity.getGeoJson() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getGeoJson());
        }
        if (entity.getCallJson() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getCallJson());
        }
      }
    };
    // The whole-row rewrite used by update. It keeps the rowId, so rows that point at this message
    // by message_row_id still point at it after the rewrite.
    this.__updateAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // Sets every column, rowId included, to the entity's values. The WHERE picks the row by
        // the rowId bound at position 30. OR ABORT makes a unique clash throw and undo this
        // statement alone. The enclosing transaction in update is then ended without being marked
        // successful.
        return "UPDATE OR ABORT `messages` SET `rowId` = ?,`client_id` = ?,`server_id` = ?,`chat_id` = ?,`sender_id` = ?,`sender_name` = ?,`body` = ?,`ts` = ?,`edit_date` = ?,`is_deleted` = ?,`is_bot` = ?,`server_seq` = ?,`status` = ?,`read_state` = ?,`reply_to_id` = ?,`reply_to_sender_name` = ?,`reply_to_body` = ?,`reply_count` = ?,`reaction_viewed_by_me` = ?,`media_group_id` = ?,`forward_from_user_id` = ?,`forward_from_user_name` = ?,`forward_date` = ?,`entities_json` = ?,`reply_markup_json` = ?,`poll_json` = ?,`checklist_json` = ?,`geo_json` = ?,`call_json` = ? WHERE `rowId` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final MessageEntity entity) {
        // Position 1 writes the rowId back unchanged. Position 30 below binds the same value as
        // the row to match.
        statement.bindLong(1, entity.getRowId());
        if (entity.getClientId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getClientId());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getServerId());
        }
        if (entity.getChatId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getChatId());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderId());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSenderName());
        }
        if (entity.getBody() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getBody());
        }
        statement.bindLong(8, entity.getCreatedAt());
        if (entity.getEditDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getEditDate());
        }
        final int _tmp = entity.isDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.isBot() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        statement.bindLong(12, entity.getServerSeq());
        statement.bindLong(13, entity.getStatus());
        statement.bindLong(14, entity.getReadState());
        if (entity.getReplyToId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getReplyToId());
        }
        if (entity.getReplyToSenderName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getReplyToSenderName());
        }
        if (entity.getReplyToBody() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getReplyToBody());
        }
        statement.bindLong(18, entity.getReplyCount());
        final int _tmp_2 = entity.getReactionViewedByMe() ? 1 : 0;
        statement.bindLong(19, _tmp_2);
        if (entity.getMediaGroupId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getMediaGroupId());
        }
        if (entity.getForwardFromUserId() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getForwardFromUserId());
        }
        if (entity.getForwardFromUserName() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getForwardFromUserName());
        }
        statement.bindLong(23, entity.getForwardDate());
        if (entity.getEntitiesJson() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getEntitiesJson());
        }
        if (entity.getReplyMarkupJson() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getReplyMarkupJson());
        }
        if (entity.getPollJson() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getPollJson());
        }
        if (entity.getChecklistJson() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getChecklistJson());
        }
        if (entity.getGeoJson() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getGeoJson());
        }
        if (entity.getCallJson() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getCallJson());
        }
        // The WHERE key. An entity whose rowId matches no row changes nothing, and handle then
        // reports 0.
        statement.bindLong(30, entity.getRowId());
      }
    };
    // status is bound at position 1 and clientId at position 2, matching the order of the question
    // marks in the SQL.
    this.__preparedStmtOfUpdateStatusByClientId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE messages SET status = ? WHERE client_id = ?";
        return _query;
      }
    };
    // Bound as status first and rowId second. The rowId is a long, so this statement has no null
    // case for its key.
    this.__preparedStmtOfUpdateStatusByRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE messages SET status = ? WHERE rowId = ?";
        return _query;
      }
    };
    // Replaces poll_json as a whole value. Nothing is merged with what was stored.
    this.__preparedStmtOfUpdatePollJsonByServerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE messages SET poll_json = ? WHERE server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChecklistJsonByServerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE messages SET checklist_json = ? WHERE server_id = ?";
        return _query;
      }
    };
    // The increment is done inside SQLite from the stored value, not computed here from a value
    // read earlier.
    this.__preparedStmtOfIncrementReplyCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE messages SET reply_count = reply_count + 1 WHERE server_id = ?";
        return _query;
      }
    };
    // The subquery maps a message's server id to its rowId. Attachments are then matched by
    // message_row_id, because they reference messages only by rowId.
    this.__preparedStmtOfUpdateVoiceTranscript = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE attachments SET voice_transcript = ? WHERE message_row_id IN (SELECT rowId FROM messages WHERE server_id = ?)";
        return _query;
      }
    };
    // Takes one rowId. Deleting a rowId that no longer exists is not an error; it just changes no
    // row.
    this.__preparedStmtOfDeleteByRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE rowId = ?";
        return _query;
      }
    };
    // Matches on chat_id alone, so tombstoned rows and pending sends of the chat are removed along
    // with the rest.
    this.__preparedStmtOfDeleteByChat = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages WHERE chat_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<MessageWithAttachments>> observeByChat(final String chatId) {
    // The query object is built once per flow and reused for every emission, so the chatId is
    // fixed for the whole life of the flow.
    final String _sql = "SELECT * FROM messages WHERE chat_id = ? ORDER BY server_seq ASC, ts ASC, rowId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    // The message rows and both relations are read in one transaction, so one emission never
    // mixes two states of the tables.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"attachments", "message_reactions", "messages"}, new Callable<List<MessageWithAttachments>>() {
      // Rerun by the flow after a write to messages, attachments or message_reactions is noticed,
      // because those are the tables named above. A change to a single reaction therefore re-emits
      // the whole chat list.
      @Override
      public List<MessageWithAttachments> call() throws Exception {
        // One transaction covers the message query and both relation queries, so the lists paired
        // with a message come from the same state of the tables as the message itself.
        __db.beginTransaction();
        try {
          // Passing true lets Room copy the result into memory when it is larger than one cursor
          // window.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Indexes are looked up by column name, so SELECT * works whatever the table's column
            // order. A column that is missing throws here, before any row is read.
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
            final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
            final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
            final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
            final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
            final int _cursorIndexOfEditDate = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_date");
            final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
            final int _cursorIndexOfIsBot = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bot");
            final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "server_seq");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "read_state");
            final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_id");
            final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
            final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_body");
            final int _cursorIndexOfReplyCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_count");
            final int _cursorIndexOfReactionViewedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_viewed_by_me");
            final int _cursorIndexOfMediaGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_group_id");
            final int _cursorIndexOfForwardFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_id");
            final int _cursorIndexOfForwardFromUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_name");
            final int _cursorIndexOfForwardDate = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_date");
            final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
            final int _cursorIndexOfReplyMarkupJson = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_markup_json");
            final int _cursorIndexOfPollJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poll_json");
            final int _cursorIndexOfChecklistJson = CursorUtil.getColumnIndexOrThrow(_cursor, "checklist_json");
            final int _cursorIndexOfGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geo_json");
            final int _cursorIndexOfCallJson = CursorUtil.getColumnIndexOrThrow(_cursor, "call_json");
            // Keyed by message rowId. Every message gets its own empty list before the fetch, so a
            // message with no attachments or reactions ends up with an empty list rather than
            // null.
            final LongSparseArray<ArrayList<AttachmentEntity>> _collectionAttachments = new LongSparseArray<ArrayList<AttachmentEntity>>();
            final LongSparseArray<ArrayList<MessageReactionEntity>> _collectionReactions = new LongSparseArray<ArrayList<MessageReactionEntity>>();
            // First pass: only collects rowIds. A rowId seen a second time keeps the list that was
            // already put for it.
            while (_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfRowId);
              if (!_collectionAttachments.containsKey(_tmpKey)) {
                _collectionAttachments.put(_tmpKey, new ArrayList<AttachmentEntity>());
              }
              final long _tmpKey_1;
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfRowId);
              if (!_collectionReactions.containsKey(_tmpKey_1)) {
                _collectionReactions.put(_tmpKey_1, new ArrayList<MessageReactionEntity>());
              }
            }
            // Rewinds to before the first row so the second pass starts from the top again.
            _cursor.moveToPosition(-1);
            // Both relations are filled for all collected rowIds together. That is two queries in
            // total instead of two per message, plus extra chunks only when the rowIds exceed the
            // bind limit.
            __fetchRelationshipattachmentsAsruSelnenorChatCoreDatabaseEntityAttachmentEntity(_collectionAttachments);
            __fetchRelationshipmessagereactionsAsruSelnenorChatCoreDatabaseEntityMessageReactionEntity(_collectionReactions);
            // Sized to the row count. The list keeps the SQL order: server_seq, then ts, then
            // rowId. Two rows with equal seq and ts, say both at seq 7 and ts 1000, are ordered by
            // rowId.
            final List<MessageWithAttachments> _result = new ArrayList<MessageWithAttachments>(_cursor.getCount());
            // Second pass: builds one MessageWithAttachments per row, in cursor order.
            while (_cursor.moveToNext()) {
              final MessageWithAttachments _item;
              final MessageEntity _tmpMessage;
              final long _tmpRowId;
              _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
              final String _tmpClientId;
              if (_cursor.isNull(_cursorIndexOfClientId)) {
                _tmpClientId = null;
              } else {
                _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
              }
              final String _tmpServerId;
              if (_cursor.isNull(_cursorIndexOfServerId)) {
                _tmpServerId = null;
              } else {
                _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
              }
              final String _tmpChatId;
              if (_cursor.isNull(_cursorIndexOfChatId)) {
                _tmpChatId = null;
              } else {
                _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
              }
              final String _tmpSenderId;
              if (_cursor.isNull(_cursorIndexOfSenderId)) {
                _tmpSenderId = null;
              } else {
                _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
              }
              final String _tmpSenderName;
              if (_cursor.isNull(_cursorIndexOfSenderName)) {
                _tmpSenderName = null;
              } else {
                _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
              }
              final String _tmpBody;
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null;
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
              }
              final long _tmpCreatedAt;
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
              // edit_date is the one nullable number among the message columns. It is boxed so
              // that NULL stays null instead of reading as 0.
              final Long _tmpEditDate;
              if (_cursor.isNull(_cursorIndexOfEditDate)) {
                _tmpEditDate = null;
              } else {
                _tmpEditDate = _cursor.getLong(_cursorIndexOfEditDate);
              }
              // Any non-zero integer in a flag column reads as true, matching the 1/0 written by
              // the adapters.
              final boolean _tmpIsDeleted;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
              _tmpIsDeleted = _tmp != 0;
              final boolean _tmpIsBot;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsBot);
              _tmpIsBot = _tmp_1 != 0;
              final long _tmpServerSeq;
              _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
              final int _tmpStatus;
              _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
              final int _tmpReadState;
              _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
              final String _tmpReplyToId;
              if (_cursor.isNull(_cursorIndexOfReplyToId)) {
                _tmpReplyToId = null;
              } else {
                _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
              }
              final String _tmpReplyToSenderName;
              if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
                _tmpReplyToSenderName = null;
              } else {
                _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
              }
              final String _tmpReplyToBody;
              if (_cursor.isNull(_cursorIndexOfReplyToBody)) {
                _tmpReplyToBody = null;
              } else {
                _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
              }
              final int _tmpReplyCount;
              _tmpReplyCount = _cursor.getInt(_cursorIndexOfReplyCount);
              final boolean _tmpReactionViewedByMe;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfReactionViewedByMe);
              _tmpReactionViewedByMe = _tmp_2 != 0;
              final String _tmpMediaGroupId;
              if (_cursor.isNull(_cursorIndexOfMediaGroupId)) {
                _tmpMediaGroupId = null;
              } else {
                _tmpMediaGroupId = _cursor.getString(_cursorIndexOfMediaGroupId);
              }
              final String _tmpForwardFromUserId;
              if (_cursor.isNull(_cursorIndexOfForwardFromUserId)) {
                _tmpForwardFromUserId = null;
              } else {
                _tmpForwardFromUserId = _cursor.getString(_cursorIndexOfForwardFromUserId);
              }
              final String _tmpForwardFromUserName;
              if (_cursor.isNull(_cursorIndexOfForwardFromUserName)) {
                _tmpForwardFromUserName = null;
              } else {
                _tmpForwardFromUserName = _cursor.getString(_cursorIndexOfForwardFromUserName);
              }
              final long _tmpForwardDate;
              _tmpForwardDate = _cursor.getLong(_cursorIndexOfForwardDate);
              final String _tmpEntitiesJson;
              if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
                _tmpEntitiesJson = null;
              } else {
                _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
              }
              final String _tmpReplyMarkupJson;
              if (_cursor.isNull(_cursorIndexOfReplyMarkupJson)) {
                _tmpReplyMarkupJson = null;
              } else {
                _tmpReplyMarkupJson = _cursor.getString(_cursorIndexOfReplyMarkupJson);
              }
              final String _tmpPollJson;
              if (_cursor.isNull(_cursorIndexOfPollJson)) {
                _tmpPollJson = null;
              } else {
                _tmpPollJson = _cursor.getString(_cursorIndexOfPollJson);
              }
              final String _tmpChecklistJson;
              if (_cursor.isNull(_cursorIndexOfChecklistJson)) {
                _tmpChecklistJson = null;
              } else {
                _tmpChecklistJson = _cursor.getString(_cursorIndexOfChecklistJson);
              }
              final String _tmpGeoJson;
              if (_cursor.isNull(_cursorIndexOfGeoJson)) {
                _tmpGeoJson = null;
              } else {
                _tmpGeoJson = _cursor.getString(_cursorIndexOfGeoJson);
              }
              final String _tmpCallJson;
              if (_cursor.isNull(_cursorIndexOfCallJson)) {
                _tmpCallJson = null;
              } else {
                _tmpCallJson = _cursor.getString(_cursorIndexOfCallJson);
              }
              // Arguments are passed by position. Adding or moving a MessageEntity field means
              // changing this call and the same call in the other three readers in step.
              _tmpMessage = new MessageEntity(_tmpRowId,_tmpClientId,_tmpServerId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpBody,_tmpCreatedAt,_tmpEditDate,_tmpIsDeleted,_tmpIsBot,_tmpServerSeq,_tmpStatus,_tmpReadState,_tmpReplyToId,_tmpReplyToSenderName,_tmpReplyToBody,_tmpReplyCount,_tmpReactionViewedByMe,_tmpMediaGroupId,_tmpForwardFromUserId,_tmpForwardFromUserName,_tmpForwardDate,_tmpEntitiesJson,_tmpReplyMarkupJson,_tmpPollJson,_tmpChecklistJson,_tmpGeoJson,_tmpCallJson);
              final ArrayList<AttachmentEntity> _tmpAttachmentsCollection;
              final long _tmpKey_2;
              _tmpKey_2 = _cursor.getLong(_cursorIndexOfRowId);
              // Always present, because the first pass put a list for every rowId in the cursor.
              _tmpAttachmentsCollection = _collectionAttachments.get(_tmpKey_2);
              final ArrayList<MessageReactionEntity> _tmpReactionsCollection;
              final long _tmpKey_3;
              _tmpKey_3 = _cursor.getLong(_cursorIndexOfRowId);
              _tmpReactionsCollection = _collectionReactions.get(_tmpKey_3);
              // The lists passed in are the same instances the fetch filled, not copies.
              _item = new MessageWithAttachments(_tmpMessage,_tmpAttachmentsCollection,_tmpReactionsCollection);
              _result.add(_item);
            }
            // Marked successful only after every row is built. An exception skips this line, and
            // endTransaction then closes the transaction without it.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The query is released only when this callable is finalized. Every rerun of the flow binds
      // and runs the same statement, so it cannot be released after one run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads one full row without attachments or reactions. It returns null when nothing matches,
   * including for a null serverId, since server_id = NULL is never true in SQL.
   */
  @Override
  public Object findByServerId(final String serverId, final Continuation<? super MessageEntity> $completion) {
    final String _sql = "SELECT * FROM messages WHERE server_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    // The signal lets Room stop a running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened: a single SELECT already reads one consistent state.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfEditDate = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_date");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsBot = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bot");
          final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "server_seq");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "read_state");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_id");
          final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_body");
          final int _cursorIndexOfReplyCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_count");
          final int _cursorIndexOfReactionViewedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_viewed_by_me");
          final int _cursorIndexOfMediaGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_group_id");
          final int _cursorIndexOfForwardFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_id");
          final int _cursorIndexOfForwardFromUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_name");
          final int _cursorIndexOfForwardDate = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_date");
          final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
          final int _cursorIndexOfReplyMarkupJson = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_markup_json");
          final int _cursorIndexOfPollJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poll_json");
          final int _cursorIndexOfChecklistJson = CursorUtil.getColumnIndexOrThrow(_cursor, "checklist_json");
          final int _cursorIndexOfGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geo_json");
          final int _cursorIndexOfCallJson = CursorUtil.getColumnIndexOrThrow(_cursor, "call_json");
          final MessageEntity _result;
          // Only the first row is read. Together with LIMIT 1, this means that if several rows
          // shared a server id, which one comes back is whatever SQLite returns first.
          if (_cursor.moveToFirst()) {
            final long _tmpRowId;
            _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
            final String _tmpClientId;
            if (_cursor.isNull(_cursorIndexOfClientId)) {
              _tmpClientId = null;
            } else {
              _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
            }
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpSenderName;
            if (_cursor.isNull(_cursorIndexOfSenderName)) {
              _tmpSenderName = null;
            } else {
              _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpEditDate;
            if (_cursor.isNull(_cursorIndexOfEditDate)) {
              _tmpEditDate = null;
            } else {
              _tmpEditDate = _cursor.getLong(_cursorIndexOfEditDate);
            }
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsBot;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBot);
            _tmpIsBot = _tmp_1 != 0;
            final long _tmpServerSeq;
            _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpReadState;
            _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyToSenderName;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
              _tmpReplyToSenderName = null;
            } else {
              _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
            }
            final String _tmpReplyToBody;
            if (_cursor.isNull(_cursorIndexOfReplyToBody)) {
              _tmpReplyToBody = null;
            } else {
              _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            }
            final int _tmpReplyCount;
            _tmpReplyCount = _cursor.getInt(_cursorIndexOfReplyCount);
            final boolean _tmpReactionViewedByMe;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfReactionViewedByMe);
            _tmpReactionViewedByMe = _tmp_2 != 0;
            final String _tmpMediaGroupId;
            if (_cursor.isNull(_cursorIndexOfMediaGroupId)) {
              _tmpMediaGroupId = null;
            } else {
              _tmpMediaGroupId = _cursor.getString(_cursorIndexOfMediaGroupId);
            }
            final String _tmpForwardFromUserId;
            if (_cursor.isNull(_cursorIndexOfForwardFromUserId)) {
              _tmpForwardFromUserId = null;
            } else {
              _tmpForwardFromUserId = _cursor.getString(_cursorIndexOfForwardFromUserId);
            }
            final String _tmpForwardFromUserName;
            if (_cursor.isNull(_cursorIndexOfForwardFromUserName)) {
              _tmpForwardFromUserName = null;
            } else {
              _tmpForwardFromUserName = _cursor.getString(_cursorIndexOfForwardFromUserName);
            }
            final long _tmpForwardDate;
            _tmpForwardDate = _cursor.getLong(_cursorIndexOfForwardDate);
            final String _tmpEntitiesJson;
            if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
              _tmpEntitiesJson = null;
            } else {
              _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
            }
            final String _tmpReplyMarkupJson;
            if (_cursor.isNull(_cursorIndexOfReplyMarkupJson)) {
              _tmpReplyMarkupJson = null;
            } else {
              _tmpReplyMarkupJson = _cursor.getString(_cursorIndexOfReplyMarkupJson);
            }
            final String _tmpPollJson;
            if (_cursor.isNull(_cursorIndexOfPollJson)) {
              _tmpPollJson = null;
            } else {
              _tmpPollJson = _cursor.getString(_cursorIndexOfPollJson);
            }
            final String _tmpChecklistJson;
            if (_cursor.isNull(_cursorIndexOfChecklistJson)) {
              _tmpChecklistJson = null;
            } else {
              _tmpChecklistJson = _cursor.getString(_cursorIndexOfChecklistJson);
            }
            final String _tmpGeoJson;
            if (_cursor.isNull(_cursorIndexOfGeoJson)) {
              _tmpGeoJson = null;
            } else {
              _tmpGeoJson = _cursor.getString(_cursorIndexOfGeoJson);
            }
            final String _tmpCallJson;
            if (_cursor.isNull(_cursorIndexOfCallJson)) {
              _tmpCallJson = null;
            } else {
              _tmpCallJson = _cursor.getString(_cursorIndexOfCallJson);
            }
            _result = new MessageEntity(_tmpRowId,_tmpClientId,_tmpServerId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpBody,_tmpCreatedAt,_tmpEditDate,_tmpIsDeleted,_tmpIsBot,_tmpServerSeq,_tmpStatus,_tmpReadState,_tmpReplyToId,_tmpReplyToSenderName,_tmpReplyToBody,_tmpReplyCount,_tmpReactionViewedByMe,_tmpMediaGroupId,_tmpForwardFromUserId,_tmpForwardFromUserName,_tmpForwardDate,_tmpEntitiesJson,_tmpReplyMarkupJson,_tmpPollJson,_tmpChecklistJson,_tmpGeoJson,_tmpCallJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This query object is released right after its one use, unlike the flow's statement,
          // which is kept for reruns.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * The rowId is bound as a long, so there is no null case. A rowId of 0 or one already deleted
   * simply returns null.
   */
  @Override
  public Object findByRowId(final long rowId, final Continuation<? super MessageEntity> $completion) {
    final String _sql = "SELECT * FROM messages WHERE rowId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rowId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfEditDate = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_date");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsBot = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bot");
          final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "server_seq");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "read_state");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_id");
          final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
          final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_body");
          final int _cursorIndexOfReplyCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_count");
          final int _cursorIndexOfReactionViewedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_viewed_by_me");
          final int _cursorIndexOfMediaGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_group_id");
          final int _cursorIndexOfForwardFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_id");
          final int _cursorIndexOfForwardFromUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_name");
          final int _cursorIndexOfForwardDate = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_date");
          final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
          final int _cursorIndexOfReplyMarkupJson = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_markup_json");
          final int _cursorIndexOfPollJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poll_json");
          final int _cursorIndexOfChecklistJson = CursorUtil.getColumnIndexOrThrow(_cursor, "checklist_json");
          final int _cursorIndexOfGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geo_json");
          final int _cursorIndexOfCallJson = CursorUtil.getColumnIndexOrThrow(_cursor, "call_json");
          final MessageEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpRowId;
            _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
            final String _tmpClientId;
            if (_cursor.isNull(_cursorIndexOfClientId)) {
              _tmpClientId = null;
            } else {
              _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
            }
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpSenderName;
            if (_cursor.isNull(_cursorIndexOfSenderName)) {
              _tmpSenderName = null;
            } else {
              _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpEditDate;
            if (_cursor.isNull(_cursorIndexOfEditDate)) {
              _tmpEditDate = null;
            } else {
              _tmpEditDate = _cursor.getLong(_cursorIndexOfEditDate);
            }
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsBot;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBot);
            _tmpIsBot = _tmp_1 != 0;
            final long _tmpServerSeq;
            _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpReadState;
            _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final String _tmpReplyToSenderName;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
              _tmpReplyToSenderName = null;
            } else {
              _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
            }
            final String _tmpReplyToBody;
            if (_cursor.isNull(_cursorIndexOfReplyToBody)) {
              _tmpReplyToBody = null;
            } else {
              _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
            }
            final int _tmpReplyCount;
            _tmpReplyCount = _cursor.getInt(_cursorIndexOfReplyCount);
            final boolean _tmpReactionViewedByMe;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfReactionViewedByMe);
            _tmpReactionViewedByMe = _tmp_2 != 0;
            final String _tmpMediaGroupId;
            if (_cursor.isNull(_cursorIndexOfMediaGroupId)) {
              _tmpMediaGroupId = null;
            } else {
              _tmpMediaGroupId = _cursor.getString(_cursorIndexOfMediaGroupId);
            }
            final String _tmpForwardFromUserId;
            if (_cursor.isNull(_cursorIndexOfForwardFromUserId)) {
              _tmpForwardFromUserId = null;
            } else {
              _tmpForwardFromUserId = _cursor.getString(_cursorIndexOfForwardFromUserId);
            }
            final String _tmpForwardFromUserName;
            if (_cursor.isNull(_cursorIndexOfForwardFromUserName)) {
              _tmpForwardFromUserName = null;
            } else {
              _tmpForwardFromUserName = _cursor.getString(_cursorIndexOfForwardFromUserName);
            }
            final long _tmpForwardDate;
            _tmpForwardDate = _cursor.getLong(_cursorIndexOfForwardDate);
            final String _tmpEntitiesJson;
            if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
              _tmpEntitiesJson = null;
            } else {
              _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
            }
            final String _tmpReplyMarkupJson;
            if (_cursor.isNull(_cursorIndexOfReplyMarkupJson)) {
              _tmpReplyMarkupJson = null;
            } else {
              _tmpReplyMarkupJson = _cursor.getString(_cursorIndexOfReplyMarkupJson);
            }
            final String _tmpPollJson;
            if (_cursor.isNull(_cursorIndexOfPollJson)) {
              _tmpPollJson = null;
            } else {
              _tmpPollJson = _cursor.getString(_cursorIndexOfPollJson);
            }
            final String _tmpChecklistJson;
            if (_cursor.isNull(_cursorIndexOfChecklistJson)) {
              _tmpChecklistJson = null;
            } else {
              _tmpChecklistJson = _cursor.getString(_cursorIndexOfChecklistJson);
            }
            final String _tmpGeoJson;
            if (_cursor.isNull(_cursorIndexOfGeoJson)) {
              _tmpGeoJson = null;
            } else {
              _tmpGeoJson = _cursor.getString(_cursorIndexOfGeoJson);
            }
            final String _tmpCallJson;
            if (_cursor.isNull(_cursorIndexOfCallJson)) {
              _tmpCallJson = null;
            } else {
              _tmpCallJson = _cursor.getString(_cursorIndexOfCallJson);
            }
            _result = new MessageEntity(_tmpRowId,_tmpClientId,_tmpServerId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpBody,_tmpCreatedAt,_tmpEditDate,_tmpIsDeleted,_tmpIsBot,_tmpServerSeq,_tmpStatus,_tmpReadState,_tmpReplyToId,_tmpReplyToSenderName,_tmpReplyToBody,_tmpReplyCount,_tmpReactionViewedByMe,_tmpMediaGroupId,_tmpForwardFromUserId,_tmpForwardFromUserName,_tmpForwardDate,_tmpEntitiesJson,_tmpReplyMarkupJson,_tmpPollJson,_tmpChecklistJson,_tmpGeoJson,_tmpCallJson);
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
   * The upsert path uses this to find a local send that is still waiting for its ack. It returns
   * the first matching rowId, or null. A null clientId matches no row.
   */
  @Override
  public Object findRowIdByClientId(final String clientId, final Continuation<? super Long> $completion) {
    final String _sql = "SELECT rowId FROM messages WHERE client_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // Column 0 is the only column selected, the rowId. The null check only guards the
            // boxing into Long.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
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
   * Gives the upsert path the row that already holds this server id. Only the rowId is read, so no
   * entity is built, unlike findByServerId.
   */
  @Override
  public Object findRowIdByServerId(final String serverId, final Continuation<? super Long> $completion) {
    final String _sql = "SELECT rowId FROM messages WHERE server_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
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
   * The SQL is built on each call with one placeholder per id: three ids give IN (?,?,?) and three
   * bound strings.
   */
  @Override
  public Object findExistingServerIds(final List<String> serverIds, final Continuation<? super List<String>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT server_id FROM messages WHERE server_id IN (");
    final int _inputSize = serverIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at position 1. A null id is bound as NULL and can match
    // no row.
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
          // One entry per matching row, in whatever order SQLite returns, since there is no ORDER
          // BY. An id listed twice in the input still comes back once per stored row, and an id
          // with no row is simply absent.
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
   * Uses the reverse of observeByChat's order with LIMIT 1, so it returns what would be the last
   * item of that list once tombstones are filtered out.
   */
  @Override
  public Object findNewestNonDeleted(final String chatId, final Continuation<? super MessageWithAttachments> $completion) {
    final String _sql = "SELECT * FROM messages WHERE chat_id = ? AND is_deleted = 0 ORDER BY server_seq DESC, ts DESC, rowId DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // true sends the work to Room's transaction context. The callable also opens a transaction
    // itself, so the message row and its relations are read from one state.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<MessageWithAttachments>() {
      @Override
      public MessageWithAttachments call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
            final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
            final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
            final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
            final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
            final int _cursorIndexOfEditDate = CursorUtil.getColumnIndexOrThrow(_cursor, "edit_date");
            final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
            final int _cursorIndexOfIsBot = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bot");
            final int _cursorIndexOfServerSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "server_seq");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "read_state");
            final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_id");
            final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
            final int _cursorIndexOfReplyToBody = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_body");
            final int _cursorIndexOfReplyCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_count");
            final int _cursorIndexOfReactionViewedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_viewed_by_me");
            final int _cursorIndexOfMediaGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_group_id");
            final int _cursorIndexOfForwardFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_id");
            final int _cursorIndexOfForwardFromUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_from_user_name");
            final int _cursorIndexOfForwardDate = CursorUtil.getColumnIndexOrThrow(_cursor, "forward_date");
            final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
            final int _cursorIndexOfReplyMarkupJson = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_markup_json");
            final int _cursorIndexOfPollJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poll_json");
            final int _cursorIndexOfChecklistJson = CursorUtil.getColumnIndexOrThrow(_cursor, "checklist_json");
            final int _cursorIndexOfGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geo_json");
            final int _cursorIndexOfCallJson = CursorUtil.getColumnIndexOrThrow(_cursor, "call_json");
            final LongSparseArray<ArrayList<AttachmentEntity>> _collectionAttachments = new LongSparseArray<ArrayList<AttachmentEntity>>();
            final LongSparseArray<ArrayList<MessageReactionEntity>> _collectionReactions = new LongSparseArray<ArrayList<MessageReactionEntity>>();
            // The same two-pass scheme as observeByChat, here over at most one row because of
            // LIMIT 1.
            while (_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfRowId);
              if (!_collectionAttachments.containsKey(_tmpKey)) {
                _collectionAttachments.put(_tmpKey, new ArrayList<AttachmentEntity>());
              }
              final long _tmpKey_1;
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfRowId);
              if (!_collectionReactions.containsKey(_tmpKey_1)) {
                _collectionReactions.put(_tmpKey_1, new ArrayList<MessageReactionEntity>());
              }
            }
            // Rewinds so that moveToFirst below lands on the row whose rowId was collected.
            _cursor.moveToPosition(-1);
            __fetchRelationshipattachmentsAsruSelnenorChatCoreDatabaseEntityAttachmentEntity(_collectionAttachments);
            __fetchRelationshipmessagereactionsAsruSelnenorChatCoreDatabaseEntityMessageReactionEntity(_collectionReactions);
            final MessageWithAttachments _result;
            // An empty result yields null: either the chat has no rows, or all of them are marked
            // deleted.
            if (_cursor.moveToFirst()) {
              final MessageEntity _tmpMessage;
              final long _tmpRowId;
              _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
              final String _tmpClientId;
              if (_cursor.isNull(_cursorIndexOfClientId)) {
                _tmpClientId = null;
              } else {
                _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
              }
              final String _tmpServerId;
              if (_cursor.isNull(_cursorIndexOfServerId)) {
                _tmpServerId = null;
              } else {
                _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
              }
              final String _tmpChatId;
              if (_cursor.isNull(_cursorIndexOfChatId)) {
                _tmpChatId = null;
              } else {
                _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
              }
              final String _tmpSenderId;
              if (_cursor.isNull(_cursorIndexOfSenderId)) {
                _tmpSenderId = null;
              } else {
                _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
              }
              final String _tmpSenderName;
              if (_cursor.isNull(_cursorIndexOfSenderName)) {
                _tmpSenderName = null;
              } else {
                _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
              }
              final String _tmpBody;
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null;
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
              }
              final long _tmpCreatedAt;
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
              final Long _tmpEditDate;
              if (_cursor.isNull(_cursorIndexOfEditDate)) {
                _tmpEditDate = null;
              } else {
                _tmpEditDate = _cursor.getLong(_cursorIndexOfEditDate);
              }
              final boolean _tmpIsDeleted;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
              _tmpIsDeleted = _tmp != 0;
              final boolean _tmpIsBot;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsBot);
              _tmpIsBot = _tmp_1 != 0;
              final long _tmpServerSeq;
              _tmpServerSeq = _cursor.getLong(_cursorIndexOfServerSeq);
              final int _tmpStatus;
              _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
              final int _tmpReadState;
              _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
              final String _tmpReplyToId;
              if (_cursor.isNull(_cursorIndexOfReplyToId)) {
                _tmpReplyToId = null;
              } else {
                _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
              }
              final String _tmpReplyToSenderName;
              if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
                _tmpReplyToSenderName = null;
              } else {
                _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
              }
              final String _tmpReplyToBody;
              if (_cursor.isNull(_cursorIndexOfReplyToBody)) {
                _tmpReplyToBody = null;
              } else {
                _tmpReplyToBody = _cursor.getString(_cursorIndexOfReplyToBody);
              }
              final int _tmpReplyCount;
              _tmpReplyCount = _cursor.getInt(_cursorIndexOfReplyCount);
              final boolean _tmpReactionViewedByMe;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfReactionViewedByMe);
              _tmpReactionViewedByMe = _tmp_2 != 0;
              final String _tmpMediaGroupId;
              if (_cursor.isNull(_cursorIndexOfMediaGroupId)) {
                _tmpMediaGroupId = null;
              } else {
                _tmpMediaGroupId = _cursor.getString(_cursorIndexOfMediaGroupId);
              }
              final String _tmpForwardFromUserId;
              if (_cursor.isNull(_cursorIndexOfForwardFromUserId)) {
                _tmpForwardFromUserId = null;
              } else {
                _tmpForwardFromUserId = _cursor.getString(_cursorIndexOfForwardFromUserId);
              }
              final String _tmpForwardFromUserName;
              if (_cursor.isNull(_cursorIndexOfForwardFromUserName)) {
                _tmpForwardFromUserName = null;
              } else {
                _tmpForwardFromUserName = _cursor.getString(_cursorIndexOfForwardFromUserName);
              }
              final long _tmpForwardDate;
              _tmpForwardDate = _cursor.getLong(_cursorIndexOfForwardDate);
              final String _tmpEntitiesJson;
              if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
                _tmpEntitiesJson = null;
              } else {
                _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
              }
              final String _tmpReplyMarkupJson;
              if (_cursor.isNull(_cursorIndexOfReplyMarkupJson)) {
                _tmpReplyMarkupJson = null;
              } else {
                _tmpReplyMarkupJson = _cursor.getString(_cursorIndexOfReplyMarkupJson);
              }
              final String _tmpPollJson;
              if (_cursor.isNull(_cursorIndexOfPollJson)) {
                _tmpPollJson = null;
              } else {
                _tmpPollJson = _cursor.getString(_cursorIndexOfPollJson);
              }
              final String _tmpChecklistJson;
              if (_cursor.isNull(_cursorIndexOfChecklistJson)) {
                _tmpChecklistJson = null;
              } else {
                _tmpChecklistJson = _cursor.getString(_cursorIndexOfChecklistJson);
              }
              final String _tmpGeoJson;
              if (_cursor.isNull(_cursorIndexOfGeoJson)) {
                _tmpGeoJson = null;
              } else {
                _tmpGeoJson = _cursor.getString(_cursorIndexOfGeoJson);
              }
              final String _tmpCallJson;
              if (_cursor.isNull(_cursorIndexOfCallJson)) {
                _tmpCallJson = null;
              } else {
                _tmpCallJson = _cursor.getString(_cursorIndexOfCallJson);
              }
              // Same positional constructor call as in the other readers; the field order must
              // agree.
              _tmpMessage = new MessageEntity(_tmpRowId,_tmpClientId,_tmpServerId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpBody,_tmpCreatedAt,_tmpEditDate,_tmpIsDeleted,_tmpIsBot,_tmpServerSeq,_tmpStatus,_tmpReadState,_tmpReplyToId,_tmpReplyToSenderName,_tmpReplyToBody,_tmpReplyCount,_tmpReactionViewedByMe,_tmpMediaGroupId,_tmpForwardFromUserId,_tmpForwardFromUserName,_tmpForwardDate,_tmpEntitiesJson,_tmpReplyMarkupJson,_tmpPollJson,_tmpChecklistJson,_tmpGeoJson,_tmpCallJson);
              final ArrayList<AttachmentEntity> _tmpAttachmentsCollection;
              final long _tmpKey_2;
              _tmpKey_2 = _cursor.getLong(_cursorIndexOfRowId);
              _tmpAttachmentsCollection = _collectionAttachments.get(_tmpKey_2);
              final ArrayList<MessageReactionEntity> _tmpReactionsCollection;
              final long _tmpKey_3;
              _tmpKey_3 = _cursor.getLong(_cursorIndexOfRowId);
              _tmpReactionsCollection = _collectionReactions.get(_tmpKey_3);
              // The relation lists are looked up by the same rowId that the first pass put into
              // the maps.
              _result = new MessageWithAttachments(_tmpMessage,_tmpAttachmentsCollection,_tmpReactionsCollection);
            } else {
              _result = null;
            }
            // Reached for both the found and the not-found case, so an empty result also commits
            // the read transaction normally.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Binds four values in the order of the question marks: chat, sender, status, threshold. The
   * threshold is inclusive: with 10, a row at seq 10 is returned and one at seq 11 is not.
   */
  @Override
  public Object selectOwnServerIdsByStatusUpToSeq(final String chatId, final String senderId, final int statusFilter, final long seqThreshold, final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT server_id FROM messages WHERE chat_id = ? AND sender_id = ? AND status = ? AND server_seq <= ? AND server_id IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    _argIndex = 2;
    if (senderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, senderId);
    }
    _argIndex = 3;
    // The status filter is an int widened to a long for binding; the comparison is an exact match.
    _statement.bindLong(_argIndex, statusFilter);
    _argIndex = 4;
    _statement.bindLong(_argIndex, seqThreshold);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The WHERE clause requires a non-null server_id, so the null branch below is never
          // taken for this query.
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
   * All rows go in under one transaction, so a failure other than an ignored clash rolls back the
   * whole list. The ids come back in input order, with -1 for each skipped row. For example, two
   * new rows and one whose client id is already stored might give [17, 18, -1].
   */
  @Override
  public Object insertIgnore(final List<MessageEntity> messages, final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the insert once per entity with the shared INSERT OR IGNORE statement and
          // collects each returned id.
          final List<Long> _result = __insertionAdapterOfMessageEntity.insertAndReturnIdsList(messages);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * The upsert path calls this when neither lookup found a row. The -1 it returns for a skipped
   * row is passed straight back as the upsert's own result.
   */
  @Override
  public Object insertIgnoreOne(final MessageEntity message, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Boxed to Long because the suspend function's result is an object.
          final Long _result = __insertionAdapterOfMessageEntity.insertAndReturnId(message);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Returns how many rows the single UPDATE changed: 1 when the rowId exists and 0 when it does
   * not. A unique clash makes OR ABORT throw.
   */
  @Override
  public Object update(final MessageEntity message, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the statement, returning the changed-row count.
          _total += __updateAdapterOfMessageEntity.handle(message);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertFromServerReturningRowId(final MessageEntity message, final Continuation<? super Long> $completion) {
    // Runs the interface's own body inside withTransaction, so its lookups, optional delete and
    // rewrite commit together and no other write lands between lookup and rewrite. The inner DAO
    // calls join this transaction. Example: the server copy is stored at rowId 5 and the pending
    // send at rowId 9, so row 9 is deleted and row 5 rewritten. Deleting first means row 9 no
    // longer holds the same client id when row 5 is rewritten with it. The rewrite replaces every
    // column with the incoming values, local status and read state included.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MessageDao.super.upsertFromServerReturningRowId(message, __cont), $completion);
  }

  @Override
  public Object upsertFromServer(final MessageEntity message, final Continuation<? super Unit> $completion) {
    // Same transaction wrapper. The interface body only discards the rowId that the returning
    // variant gives back.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MessageDao.super.upsertFromServer(message, __cont), $completion);
  }

  @Override
  public Object upsertFromServerBatch(final List<MessageEntity> messages, final Continuation<? super Unit> $completion) {
    // One outer transaction for the whole list; each message's own transaction nests inside it, so
    // an exception on any message also undoes the ones before it. Messages are applied in list
    // order, so when two entries share a server id, the later one's values are what stay.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MessageDao.super.upsertFromServerBatch(messages, __cont), $completion);
  }

  /**
   * Changes every row with this client id, without checking the current status, so it can also
   * lower it. A null clientId changes nothing.
   */
  @Override
  public Object updateStatusByClientId(final String clientId, final int status, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The outer finally
        // returns it for reuse even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusByClientId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        if (clientId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientId);
        }
        try {
          __db.beginTransaction();
          try {
            // The changed-row count is ignored here; callers cannot tell whether any row matched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStatusByClientId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets the status of one row by rowId, whatever it was before.
   */
  @Override
  public Object updateStatusByRowId(final long rowId, final int status, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusByRowId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rowId);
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
          __preparedStmtOfUpdateStatusByRowId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * The SQL is rebuilt on each call because the number of placeholders follows the list size.
   * status is bound twice: once as the new value and once in the status < test. With three ids,
   * position 1 holds the value, positions 2 to 4 the ids and position 5 the test. A row at status
   * 3 given status 2 keeps 3.
   */
  @Override
  public Object updateStatusByServerIdsMonotonic(final List<String> serverIds, final int status, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE messages SET status = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE server_id IN (");
        final int _inputSize = serverIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND status < ");
        _stringBuilder.append("?");
        final String _sql = _stringBuilder.toString();
        // Compiled on each call and not cached, unlike the fixed-shape statements from the
        // constructor.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        for (String _item : serverIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // Points at the slot after the last id. The loop above has already left _argIndex there,
        // so this only restates it.
        _argIndex = 2 + _inputSize;
        _stmt.bindLong(_argIndex, status);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * The same statement shape as the monotonic update without the status test, so a lower value
   * replaces a higher one.
   */
  @Override
  public Object updateStatusByServerIds(final List<String> serverIds, final int status, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE messages SET status = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE server_id IN (");
        final int _inputSize = serverIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        for (String _item : serverIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The transaction only wraps the single UPDATE. The list-based writes take no part in the
        // shared-statement pool.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Sets read_state on every listed row with no ordering check, unlike the monotonic status
   * update.
   */
  @Override
  public Object updateReadStateByServerIds(final List<String> serverIds, final int readState, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE messages SET read_state = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE server_id IN (");
        final int _inputSize = serverIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, readState);
        _argIndex = 2;
        for (String _item : serverIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Sets the flag on every listed row. The Boolean is bound as 1 or 0, the same encoding the
   * readers decode.
   */
  @Override
  public Object updateReactionViewedByServerIds(final List<String> serverIds, final boolean value, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE messages SET reaction_viewed_by_me = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE server_id IN (");
        final int _inputSize = serverIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        final int _tmp = value ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (String _item : serverIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Overwrites poll_json of the row with this server id. A row that has not been acked yet has no
   * server id and is not reached.
   */
  @Override
  public Object updatePollJsonByServerId(final String serverId, final String pollJson, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePollJsonByServerId.acquire();
        int _argIndex = 1;
        if (pollJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, pollJson);
        }
        _argIndex = 2;
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serverId);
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
          __preparedStmtOfUpdatePollJsonByServerId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Same shape as the poll update, for checklist_json: the whole value is replaced, and only a row
   * with this server id is changed.
   */
  @Override
  public Object updateChecklistJsonByServerId(final String serverId, final String checklistJson, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChecklistJsonByServerId.acquire();
        int _argIndex = 1;
        if (checklistJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, checklistJson);
        }
        _argIndex = 2;
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serverId);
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
          __preparedStmtOfUpdateChecklistJsonByServerId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Two calls raise the count by two even if something read the row in between, because SQL adds
   * to the stored value. An unknown parent server id changes nothing.
   */
  @Override
  public Object incrementReplyCount(final String parentServerId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementReplyCount.acquire();
        int _argIndex = 1;
        if (parentServerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, parentServerId);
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
          __preparedStmtOfIncrementReplyCount.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Every attachment row of the matched message gets the same transcript. A message with no server
   * id yet is never matched by the subquery.
   */
  @Override
  public Object updateVoiceTranscript(final String serverId, final String transcript, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVoiceTranscript.acquire();
        int _argIndex = 1;
        if (transcript == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, transcript);
        }
        _argIndex = 2;
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serverId);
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
          __preparedStmtOfUpdateVoiceTranscript.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * The is_deleted = 0 test means a second call with the same ids returns 0. A caller can use a
   * count of 0 to tell that nothing new was tombstoned.
   */
  @Override
  public Object markDeletedByServerIds(final List<String> serverIds, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE messages SET is_deleted = 1, body = '' WHERE server_id IN (");
        final int _inputSize = serverIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // The tombstone condition is part of the WHERE, so already-deleted rows are not touched
        // and their body is not cleared a second time.
        _stringBuilder.append(") AND is_deleted = 0");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : serverIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // The changed-row count is boxed into the Integer that the suspend function returns.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * The ids list is bound twice, once for the server_id test and once for the client_id test. With
   * chat c and ids [a, b], the bound values are c, a, b, a, b. The bound count is 2n+1 and must
   * stay within SQLite's bind-variable limit.
   */
  @Override
  public Object markDeletedInChat(final String chatId, final List<String> ids, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE messages SET is_deleted = 1, body = '' WHERE chat_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND is_deleted = 0 AND (server_id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // A client id only matches while server_id IS NULL. Once a row is acked, it is found only
        // by its server id, even if the caller passes its old client id.
        _stringBuilder.append(") OR (server_id IS NULL AND client_id IN (");
        final int _inputSize_1 = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")))");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        _argIndex = 2;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The second copy of the ids starts right after the first: position 2 + n.
        _argIndex = 2 + _inputSize;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Matches and binds exactly as markDeletedInChat does but has no is_deleted test, so tombstoned
   * rows are removed too.
   */
  @Override
  public Object deleteInChat(final String chatId, final List<String> ids, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM messages WHERE chat_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND (server_id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") OR (server_id IS NULL AND client_id IN (");
        final int _inputSize_1 = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")))");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        _argIndex = 2;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // Starts the client_id copy of the list at position 2 + n, as in markDeletedInChat.
        _argIndex = 2 + _inputSize;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // executeUpdateDelete reports the number of message rows this DELETE removed; changes to
          // other tables are not counted.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Used by the upsert path to drop a pending row. It runs inside the upsert's transaction when
   * called from there, and in its own otherwise.
   */
  @Override
  public Object deleteByRowId(final long rowId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRowId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, rowId);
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
          __preparedStmtOfDeleteByRowId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Removes every message of the chat, deleted or not. A null chatId matches nothing.
   */
  @Override
  public Object deleteByChat(final String chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByChat.acquire();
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
          __preparedStmtOfDeleteByChat.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Fills each list in the map with the attachment rows whose message_row_id equals its key. Both
   * relation readers call it inside their own transactions; it opens none itself.
   */
  private void __fetchRelationshipattachmentsAsruSelnenorChatCoreDatabaseEntityAttachmentEntity(final LongSparseArray<ArrayList<AttachmentEntity>> _map) {
    // An empty map means no messages were read, so no query runs.
    if (_map.isEmpty()) {
      return;
    }
    // Maps larger than SQLite's bind-variable limit are fetched in chunks.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Runs this method once per chunk small enough for the bind limit. The chunks hold the same
      // list objects, so the caller's map ends up with every chunk's rows.
      RelationUtil.recursiveFetchLongSparseArray(_map, true, (map) -> {
        __fetchRelationshipattachmentsAsruSelnenorChatCoreDatabaseEntityAttachmentEntity(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Columns are named here, so the fixed indexes below follow this list, not the table's column
    // order. A new attachment column must be added to this list, to the indexes and to the
    // constructor call together.
    _stringBuilder.append("SELECT `id`,`message_row_id`,`remote_url`,`local_path`,`mime`,`media_type`,`file_name`,`size`,`width`,`height`,`duration_ms`,`blur_hash`,`thumb_url`,`aes_key`,`hmac`,`waveform`,`voice_transcript`,`is_round` FROM `attachments` WHERE `message_row_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's index order, which for a LongSparseArray is ascending rowId.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If the key column were missing from the result, nothing would be filled and every list
      // would stay empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_row_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfMessageRowId = 1;
      final int _cursorIndexOfRemoteUrl = 2;
      final int _cursorIndexOfLocalPath = 3;
      final int _cursorIndexOfMime = 4;
      final int _cursorIndexOfMediaType = 5;
      final int _cursorIndexOfFileName = 6;
      final int _cursorIndexOfSize = 7;
      final int _cursorIndexOfWidth = 8;
      final int _cursorIndexOfHeight = 9;
      final int _cursorIndexOfDurationMs = 10;
      final int _cursorIndexOfBlurHash = 11;
      final int _cursorIndexOfThumbUrl = 12;
      final int _cursorIndexOfAesKey = 13;
      final int _cursorIndexOfHmac = 14;
      final int _cursorIndexOfWaveform = 15;
      final int _cursorIndexOfVoiceTranscript = 16;
      final int _cursorIndexOfIsRound = 17;
      // There is no ORDER BY, so each message's attachments arrive in whatever order SQLite
      // returns them.
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<AttachmentEntity> _tmpRelation = _map.get(_tmpKey);
        // Skips a row whose key has no list in this map. Inside a chunk, that is a rowId belonging
        // to another chunk or not asked for.
        if (_tmpRelation != null) {
          final AttachmentEntity _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final long _tmpMessageRowId;
          _tmpMessageRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
          final String _tmpRemoteUrl;
          if (_cursor.isNull(_cursorIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null;
          } else {
            _tmpRemoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
          }
          final String _tmpLocalPath;
          if (_cursor.isNull(_cursorIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
          }
          final String _tmpMime;
          if (_cursor.isNull(_cursorIndexOfMime)) {
            _tmpMime = null;
          } else {
            _tmpMime = _cursor.getString(_cursorIndexOfMime);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(_cursorIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
          }
          final String _tmpFileName;
          if (_cursor.isNull(_cursorIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final Integer _tmpWidth;
          if (_cursor.isNull(_cursorIndexOfWidth)) {
            _tmpWidth = null;
          } else {
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          }
          final Integer _tmpHeight;
          if (_cursor.isNull(_cursorIndexOfHeight)) {
            _tmpHeight = null;
          } else {
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          }
          final Integer _tmpDurationMs;
          if (_cursor.isNull(_cursorIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            _tmpDurationMs = _cursor.getInt(_cursorIndexOfDurationMs);
          }
          final String _tmpBlurHash;
          if (_cursor.isNull(_cursorIndexOfBlurHash)) {
            _tmpBlurHash = null;
          } else {
            _tmpBlurHash = _cursor.getString(_cursorIndexOfBlurHash);
          }
          final String _tmpThumbUrl;
          if (_cursor.isNull(_cursorIndexOfThumbUrl)) {
            _tmpThumbUrl = null;
          } else {
            _tmpThumbUrl = _cursor.getString(_cursorIndexOfThumbUrl);
          }
          // The three byte columns are read as blobs and come back null when the stored value is
          // NULL.
          final byte[] _tmpAesKey;
          if (_cursor.isNull(_cursorIndexOfAesKey)) {
            _tmpAesKey = null;
          } else {
            _tmpAesKey = _cursor.getBlob(_cursorIndexOfAesKey);
          }
          final byte[] _tmpHmac;
          if (_cursor.isNull(_cursorIndexOfHmac)) {
            _tmpHmac = null;
          } else {
            _tmpHmac = _cursor.getBlob(_cursorIndexOfHmac);
          }
          final byte[] _tmpWaveform;
          if (_cursor.isNull(_cursorIndexOfWaveform)) {
            _tmpWaveform = null;
          } else {
            _tmpWaveform = _cursor.getBlob(_cursorIndexOfWaveform);
          }
          final String _tmpVoiceTranscript;
          if (_cursor.isNull(_cursorIndexOfVoiceTranscript)) {
            _tmpVoiceTranscript = null;
          } else {
            _tmpVoiceTranscript = _cursor.getString(_cursorIndexOfVoiceTranscript);
          }
          final boolean _tmpIsRound;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsRound);
          // The round flag, like the message flags, reads any non-zero integer as true.
          _tmpIsRound = _tmp != 0;
          _item_1 = new AttachmentEntity(_tmpId,_tmpMessageRowId,_tmpRemoteUrl,_tmpLocalPath,_tmpMime,_tmpMediaType,_tmpFileName,_tmpSize,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpBlurHash,_tmpThumbUrl,_tmpAesKey,_tmpHmac,_tmpWaveform,_tmpVoiceTranscript,_tmpIsRound);
          // Appended to the list the caller already holds for this rowId, so the
          // MessageWithAttachments built later sees it.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  /**
   * The same scheme for message_reactions: one query for all keys, with each row appended to the
   * list of its message_row_id.
   */
  private void __fetchRelationshipmessagereactionsAsruSelnenorChatCoreDatabaseEntityMessageReactionEntity(final LongSparseArray<ArrayList<MessageReactionEntity>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Maps larger than SQLite's bind-variable limit are fetched in chunks.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // The same chunking as for attachments; the lists are shared with the caller's map.
      RelationUtil.recursiveFetchLongSparseArray(_map, true, (map) -> {
        __fetchRelationshipmessagereactionsAsruSelnenorChatCoreDatabaseEntityMessageReactionEntity(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selected columns are fixed, so the indexes below are positions in this list. The reactions'
    // own server_id is read here but is not used for matching; only message_row_id links a
    // reaction to its message.
    _stringBuilder.append("SELECT `id`,`server_id`,`message_row_id`,`user_id`,`user_name`,`emoji`,`created_at` FROM `message_reactions` WHERE `message_row_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // A missing key column leaves every reaction list empty, the same as for attachments.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_row_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfServerId = 1;
      final int _cursorIndexOfMessageRowId = 2;
      final int _cursorIndexOfUserId = 3;
      final int _cursorIndexOfUserName = 4;
      final int _cursorIndexOfEmoji = 5;
      final int _cursorIndexOfCreatedAt = 6;
      // No ORDER BY here either. Reactions of a message keep the order SQLite returns, not the
      // order of created_at.
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<MessageReactionEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final MessageReactionEntity _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final String _tmpServerId;
          if (_cursor.isNull(_cursorIndexOfServerId)) {
            _tmpServerId = null;
          } else {
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
          }
          final long _tmpMessageRowId;
          _tmpMessageRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
          final String _tmpUserId;
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
          }
          final String _tmpUserName;
          if (_cursor.isNull(_cursorIndexOfUserName)) {
            _tmpUserName = null;
          } else {
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
          }
          final String _tmpEmoji;
          if (_cursor.isNull(_cursorIndexOfEmoji)) {
            _tmpEmoji = null;
          } else {
            _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          // Built by position, like every entity in this class; the field order must match
          // MessageReactionEntity's constructor.
          _item_1 = new MessageReactionEntity(_tmpId,_tmpServerId,_tmpMessageRowId,_tmpUserId,_tmpUserName,_tmpEmoji,_tmpCreatedAt);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  /**
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
