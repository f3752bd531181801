/*
 * Stores and loads scheduled chat messages in the `scheduled_messages` SQLite table through Room,
 * turning each 24-column row into a ScheduledMessageEntity and back. The constructor builds the
 * write machinery once: an upsert adapter that pairs an INSERT with an UPDATE keyed on `id`, plus
 * three reusable DELETE statements. The suspend writes run through CoroutinesRoom.execute or
 * RoomDatabaseKt.withTransaction and wrap their statements in a database transaction. One-shot
 * suspend reads run their query once and release it in a finally block. The two Flow reads re-run
 * their query every time the table changes, so their query object is kept until the callable is
 * finalized.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.selnenor.chat.core.database.entity.ScheduledMessageEntity;

/**
 * Room implementation of [ScheduledMessageDao] over `scheduled_messages`.
 */
@SuppressWarnings("unchecked")
public final class ScheduledMessageDao_Impl implements ScheduledMessageDao {
  /**
   * Database handle shared by every adapter, statement and query in this class; all transactions
   * and cursors go through it.
   */
  private final RoomDatabase __db;

  /**
   * Holds both halves of the upsert. The INSERT half writes a new row, and the UPDATE half
   * rewrites the row that has the same `id` when the insert hits a unique-key conflict.
   */
  private final EntityUpsertionAdapter<ScheduledMessageEntity> __upsertionAdapterOfScheduledMessageEntity;

  /**
   * Compiled once and reused across calls. Each use must acquire the statement, bind it and
   * release it, and that order is kept in deleteByRoom.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRoom;

  /**
   * Reusable single-parameter DELETE keyed on `id`, acquired and released by deleteById.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Parameterless DELETE of the whole table, acquired and released by deleteAll, so it needs no
   * binding between uses.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds every statement object up front from the given database, so later calls only bind
   * values and run them; no SQL is compiled here until a statement is first acquired.
   */
  public ScheduledMessageDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The first adapter passed in is the insert path and the second is the update path; the
    // upsertion adapter falls back to the second only when the first fails on a unique constraint.
    this.__upsertionAdapterOfScheduledMessageEntity = new EntityUpsertionAdapter<ScheduledMessageEntity>(new EntityInsertionAdapter<ScheduledMessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // Twenty-four columns and twenty-four placeholders. The position of each column in this
        // list is the index that bind() must use, so adding or reordering a column means changing
        // both this string and every bindX index below.
        return "INSERT INTO `scheduled_messages` (`id`,`room_id`,`sender_id`,`sender_name`,`client_id`,`content`,`reply_to_message_id`,`reply_to_sender_id`,`reply_to_sender_name`,`reply_to_content`,`media_url`,`media_type`,`media_file_name`,`media_mime_type`,`media_file_size`,`media_width`,`media_height`,`media_blur_hash`,`media_thumb_url`,`entities_json`,`scheduled_at`,`status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ScheduledMessageEntity entity) {
        // Each nullable String field is bound the same way: SQL NULL when the getter returns null,
        // otherwise the text. For example, an entity with a null replyToMessageId binds NULL at
        // index 7, and its other values keep their own indexes.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getRoomId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRoomId());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSenderId());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSenderName());
        }
        if (entity.getClientId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClientId());
        }
        if (entity.getContent() == null) {
          // Index 6 is `content`, sixth in the column list. A null message body is stored as SQL
          // NULL rather than as an empty string.
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContent());
        }
        if (entity.getReplyToMessageId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReplyToMessageId());
        }
        if (entity.getReplyToSenderId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getReplyToSenderId());
        }
        if (entity.getReplyToSenderName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getReplyToSenderName());
        }
        if (entity.getReplyToContent() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getReplyToContent());
        }
        // Indexes 11 to 14 are the media text fields. For an entity whose media strings, width and
        // height are all null, positions 11–14 and 16–19 get NULL, but position 15 still receives
        // its file-size number.
        if (entity.getMediaUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMediaUrl());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMediaType());
        }
        if (entity.getMediaFileName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getMediaFileName());
        }
        if (entity.getMediaMimeType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getMediaMimeType());
        }
        // mediaFileSize is written with no null branch because its getter yields a primitive long;
        // a row therefore always stores a number here, possibly 0, never NULL.
        statement.bindLong(15, entity.getMediaFileSize());
        // Width and height are nullable Integers. A non-null value is unboxed and widened to long
        // for bindLong, so a width of 1080 is stored as the integer 1080.
        if (entity.getMediaWidth() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getMediaWidth());
        }
        if (entity.getMediaHeight() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getMediaHeight());
        }
        if (entity.getMediaBlurHash() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMediaBlurHash());
        }
        if (entity.getMediaThumbUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getMediaThumbUrl());
        }
        // `entities_json` is bound as plain text. Its JSON content is not parsed or checked
        // anywhere in this class.
        if (entity.getEntitiesJson() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getEntitiesJson());
        }
        // `scheduled_at` is a primitive long, always bound. Rows are later ordered by this number
        // in observeByRoom, so its unit must be the same for every row for that order to mean
        // anything.
        statement.bindLong(21, entity.getScheduledAt());
        // `status` is stored as free text. Only null is special-cased; there is no check against a
        // fixed set of values here.
        if (entity.getStatus() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getStatus());
        }
        // Both timestamps are primitive longs bound at the last two insert positions, 23 and 24,
        // matching the tail of the column list.
        statement.bindLong(23, entity.getCreatedAt());
        statement.bindLong(24, entity.getUpdatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<ScheduledMessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // SETs all 24 columns, `id` included, then matches on `id` through a 25th placeholder.
        // Because the same entity supplies both values, the SET of `id` writes back the key it
        // matched, so the row keeps its primary identity.
        return "UPDATE `scheduled_messages` SET `id` = ?,`room_id` = ?,`sender_id` = ?,`sender_name` = ?,`client_id` = ?,`content` = ?,`reply_to_message_id` = ?,`reply_to_sender_id` = ?,`reply_to_sender_name` = ?,`reply_to_content` = ?,`media_url` = ?,`media_type` = ?,`media_file_name` = ?,`media_mime_type` = ?,`media_file_size` = ?,`media_width` = ?,`media_height` = ?,`media_blur_hash` = ?,`media_thumb_url` = ?,`entities_json` = ?,`scheduled_at` = ?,`status` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ScheduledMessageEntity entity) {
        // Indexes 1 to 24 here repeat the INSERT layout exactly, so both halves of the upsert
        // write the same column values for the same entity.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getRoomId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRoomId());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSenderId());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSenderName());
        }
        if (entity.getClientId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClientId());
        }
        if (entity.getContent() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContent());
        }
        if (entity.getReplyToMessageId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReplyToMessageId());
        }
        if (entity.getReplyToSenderId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getReplyToSenderId());
        }
        if (entity.getReplyToSenderName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getReplyToSenderName());
        }
        if (entity.getReplyToContent() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getReplyToContent());
        }
        if (entity.getMediaUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMediaUrl());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMediaType());
        }
        if (entity.getMediaFileName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getMediaFileName());
        }
        if (entity.getMediaMimeType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getMediaMimeType());
        }
        // Same primitive-long rule as in the insert path: the file size is always bound, never
        // NULL.
        statement.bindLong(15, entity.getMediaFileSize());
        if (entity.getMediaWidth() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getMediaWidth());
        }
        if (entity.getMediaHeight() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getMediaHeight());
        }
        if (entity.getMediaBlurHash() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMediaBlurHash());
        }
        if (entity.getMediaThumbUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getMediaThumbUrl());
        }
        if (entity.getEntitiesJson() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getEntitiesJson());
        }
        statement.bindLong(21, entity.getScheduledAt());
        if (entity.getStatus() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getStatus());
        }
        statement.bindLong(23, entity.getCreatedAt());
        statement.bindLong(24, entity.getUpdatedAt());
        // Index 25 feeds the WHERE clause. With id "m1", positions 1 and 25 both receive "m1". A
        // null id binds `WHERE id = NULL`, which in SQL matches no row, so that update changes
        // nothing.
        if (entity.getId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getId());
        }
      }
    });
    // Deletes every row of one room. The room id is bound at index 1 on each use, inside
    // deleteByRoom.
    this.__preparedStmtOfDeleteByRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scheduled_messages WHERE room_id = ?";
        return _query;
      }
    };
    // Deletes at most the rows whose `id` equals the bound value. A missing id deletes nothing and
    // raises no error.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scheduled_messages WHERE id = ?";
        return _query;
      }
    };
    // Clears the table in one statement. There is no WHERE clause, so nothing is bound.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scheduled_messages";
        return _query;
      }
    };
  }

  /**
   * Returns a cold Flow of one room's rows sorted by `scheduled_at` ascending. Each collection
   * runs the query, and each later write to the table re-runs it and emits a fresh list.
   */
  @Override
  public Flow<List<ScheduledMessageEntity>> observeByRoom(final String roomId) {
    final String _sql = "SELECT * FROM scheduled_messages WHERE room_id = ? ORDER BY scheduled_at ASC";
    // The query object is acquired with room for one argument and bound once, here, outside the
    // callable. Every re-run of the Flow reuses this same binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null roomId binds `room_id = NULL`, which SQL never treats as true, so the Flow emits
    // empty lists rather than failing.
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    // The table-name array is what Room watches for invalidation. Any insert, update or delete on
    // `scheduled_messages` re-runs call(), even one that touches another room's rows, so an
    // unchanged list can be emitted again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"scheduled_messages"}, new Callable<List<ScheduledMessageEntity>>() {
      @Override
      public List<ScheduledMessageEntity> call() throws Exception {
        // Runs on each invalidation. The cursor is opened fresh every time, and the bound query
        // object is shared between runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name because the query selects `*`. This keeps the
          // mapping correct whatever order the table's columns have, and it throws if any expected
          // column is missing.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfReplyToMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_message_id");
          final int _cursorIndexOfReplyToSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_id");
          final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
          final int _cursorIndexOfReplyToContent = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_content");
          final int _cursorIndexOfMediaUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "media_url");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfMediaFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "media_file_name");
          final int _cursorIndexOfMediaMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_mime_type");
          final int _cursorIndexOfMediaFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "media_file_size");
          final int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "media_width");
          final int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "media_height");
          final int _cursorIndexOfMediaBlurHash = CursorUtil.getColumnIndexOrThrow(_cursor, "media_blur_hash");
          final int _cursorIndexOfMediaThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "media_thumb_url");
          final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is pre-sized to the cursor's row count, so filling it never grows the backing
          // array. An empty result yields an empty list, not null.
          final List<ScheduledMessageEntity> _result = new ArrayList<ScheduledMessageEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so this loop visits every row exactly once and
          // is skipped entirely when there are none.
          while (_cursor.moveToNext()) {
            final ScheduledMessageEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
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
            final String _tmpClientId;
            if (_cursor.isNull(_cursorIndexOfClientId)) {
              _tmpClientId = null;
            } else {
              _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpReplyToMessageId;
            if (_cursor.isNull(_cursorIndexOfReplyToMessageId)) {
              _tmpReplyToMessageId = null;
            } else {
              _tmpReplyToMessageId = _cursor.getString(_cursorIndexOfReplyToMessageId);
            }
            final String _tmpReplyToSenderId;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderId)) {
              _tmpReplyToSenderId = null;
            } else {
              _tmpReplyToSenderId = _cursor.getString(_cursorIndexOfReplyToSenderId);
            }
            final String _tmpReplyToSenderName;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
              _tmpReplyToSenderName = null;
            } else {
              _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
            }
            final String _tmpReplyToContent;
            if (_cursor.isNull(_cursorIndexOfReplyToContent)) {
              _tmpReplyToContent = null;
            } else {
              _tmpReplyToContent = _cursor.getString(_cursorIndexOfReplyToContent);
            }
            final String _tmpMediaUrl;
            if (_cursor.isNull(_cursorIndexOfMediaUrl)) {
              _tmpMediaUrl = null;
            } else {
              _tmpMediaUrl = _cursor.getString(_cursorIndexOfMediaUrl);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            final String _tmpMediaFileName;
            if (_cursor.isNull(_cursorIndexOfMediaFileName)) {
              _tmpMediaFileName = null;
            } else {
              _tmpMediaFileName = _cursor.getString(_cursorIndexOfMediaFileName);
            }
            final String _tmpMediaMimeType;
            if (_cursor.isNull(_cursorIndexOfMediaMimeType)) {
              _tmpMediaMimeType = null;
            } else {
              _tmpMediaMimeType = _cursor.getString(_cursorIndexOfMediaMimeType);
            }
            // The four long fields (file size, scheduled time, created and updated times) are read
            // with getLong and no null check, because the entity takes primitive longs for them.
            final long _tmpMediaFileSize;
            _tmpMediaFileSize = _cursor.getLong(_cursorIndexOfMediaFileSize);
            // Width and height are read only after an isNull check, so SQL NULL becomes a Java
            // null Integer instead of 0.
            final Integer _tmpMediaWidth;
            if (_cursor.isNull(_cursorIndexOfMediaWidth)) {
              _tmpMediaWidth = null;
            } else {
              _tmpMediaWidth = _cursor.getInt(_cursorIndexOfMediaWidth);
            }
            final Integer _tmpMediaHeight;
            if (_cursor.isNull(_cursorIndexOfMediaHeight)) {
              _tmpMediaHeight = null;
            } else {
              _tmpMediaHeight = _cursor.getInt(_cursorIndexOfMediaHeight);
            }
            final String _tmpMediaBlurHash;
            if (_cursor.isNull(_cursorIndexOfMediaBlurHash)) {
              _tmpMediaBlurHash = null;
            } else {
              _tmpMediaBlurHash = _cursor.getString(_cursorIndexOfMediaBlurHash);
            }
            final String _tmpMediaThumbUrl;
            if (_cursor.isNull(_cursorIndexOfMediaThumbUrl)) {
              _tmpMediaThumbUrl = null;
            } else {
              _tmpMediaThumbUrl = _cursor.getString(_cursorIndexOfMediaThumbUrl);
            }
            final String _tmpEntitiesJson;
            if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
              _tmpEntitiesJson = null;
            } else {
              _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
            }
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Arguments are positional and must follow the entity constructor's parameter order.
            // Swapping two same-typed values, such as senderId and senderName, would compile and
            // silently mix up the data.
            _item = new ScheduledMessageEntity(_tmpId,_tmpRoomId,_tmpSenderId,_tmpSenderName,_tmpClientId,_tmpContent,_tmpReplyToMessageId,_tmpReplyToSenderId,_tmpReplyToSenderName,_tmpReplyToContent,_tmpMediaUrl,_tmpMediaType,_tmpMediaFileName,_tmpMediaMimeType,_tmpMediaFileSize,_tmpMediaWidth,_tmpMediaHeight,_tmpMediaBlurHash,_tmpMediaThumbUrl,_tmpEntitiesJson,_tmpScheduledAt,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The query object must stay alive because the
          // Flow may call this callable again on the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query object is released here rather than in call(), because call() runs many
        // times over the Flow's life. Releasing it there would break later re-runs.
        _statement.release();
      }
    });
  }

  /**
   * Looks up a single row by `id` as a suspend call. It resumes with the entity, or with null when
   * no row matches or when id is null.
   */
  @Override
  public Object getById(final String id, final Continuation<? super ScheduledMessageEntity> $completion) {
    final String _sql = "SELECT * FROM scheduled_messages WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The signal is handed to execute, which ties it to cancellation of the calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a plain read, so no transaction is opened around the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ScheduledMessageEntity>() {
      @Override
      public ScheduledMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfReplyToMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_message_id");
          final int _cursorIndexOfReplyToSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_id");
          final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
          final int _cursorIndexOfReplyToContent = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_content");
          final int _cursorIndexOfMediaUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "media_url");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfMediaFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "media_file_name");
          final int _cursorIndexOfMediaMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_mime_type");
          final int _cursorIndexOfMediaFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "media_file_size");
          final int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "media_width");
          final int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "media_height");
          final int _cursorIndexOfMediaBlurHash = CursorUtil.getColumnIndexOrThrow(_cursor, "media_blur_hash");
          final int _cursorIndexOfMediaThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "media_thumb_url");
          final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final ScheduledMessageEntity _result;
          // Only the first row is mapped. If several rows ever shared an id, the rest would be
          // ignored, and which one comes first is not fixed by the query.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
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
            final String _tmpClientId;
            if (_cursor.isNull(_cursorIndexOfClientId)) {
              _tmpClientId = null;
            } else {
              _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpReplyToMessageId;
            if (_cursor.isNull(_cursorIndexOfReplyToMessageId)) {
              _tmpReplyToMessageId = null;
            } else {
              _tmpReplyToMessageId = _cursor.getString(_cursorIndexOfReplyToMessageId);
            }
            final String _tmpReplyToSenderId;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderId)) {
              _tmpReplyToSenderId = null;
            } else {
              _tmpReplyToSenderId = _cursor.getString(_cursorIndexOfReplyToSenderId);
            }
            final String _tmpReplyToSenderName;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
              _tmpReplyToSenderName = null;
            } else {
              _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
            }
            final String _tmpReplyToContent;
            if (_cursor.isNull(_cursorIndexOfReplyToContent)) {
              _tmpReplyToContent = null;
            } else {
              _tmpReplyToContent = _cursor.getString(_cursorIndexOfReplyToContent);
            }
            final String _tmpMediaUrl;
            if (_cursor.isNull(_cursorIndexOfMediaUrl)) {
              _tmpMediaUrl = null;
            } else {
              _tmpMediaUrl = _cursor.getString(_cursorIndexOfMediaUrl);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            final String _tmpMediaFileName;
            if (_cursor.isNull(_cursorIndexOfMediaFileName)) {
              _tmpMediaFileName = null;
            } else {
              _tmpMediaFileName = _cursor.getString(_cursorIndexOfMediaFileName);
            }
            final String _tmpMediaMimeType;
            if (_cursor.isNull(_cursorIndexOfMediaMimeType)) {
              _tmpMediaMimeType = null;
            } else {
              _tmpMediaMimeType = _cursor.getString(_cursorIndexOfMediaMimeType);
            }
            final long _tmpMediaFileSize;
            _tmpMediaFileSize = _cursor.getLong(_cursorIndexOfMediaFileSize);
            final Integer _tmpMediaWidth;
            if (_cursor.isNull(_cursorIndexOfMediaWidth)) {
              _tmpMediaWidth = null;
            } else {
              _tmpMediaWidth = _cursor.getInt(_cursorIndexOfMediaWidth);
            }
            final Integer _tmpMediaHeight;
            if (_cursor.isNull(_cursorIndexOfMediaHeight)) {
              _tmpMediaHeight = null;
            } else {
              _tmpMediaHeight = _cursor.getInt(_cursorIndexOfMediaHeight);
            }
            final String _tmpMediaBlurHash;
            if (_cursor.isNull(_cursorIndexOfMediaBlurHash)) {
              _tmpMediaBlurHash = null;
            } else {
              _tmpMediaBlurHash = _cursor.getString(_cursorIndexOfMediaBlurHash);
            }
            final String _tmpMediaThumbUrl;
            if (_cursor.isNull(_cursorIndexOfMediaThumbUrl)) {
              _tmpMediaThumbUrl = null;
            } else {
              _tmpMediaThumbUrl = _cursor.getString(_cursorIndexOfMediaThumbUrl);
            }
            final String _tmpEntitiesJson;
            if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
              _tmpEntitiesJson = null;
            } else {
              _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
            }
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ScheduledMessageEntity(_tmpId,_tmpRoomId,_tmpSenderId,_tmpSenderName,_tmpClientId,_tmpContent,_tmpReplyToMessageId,_tmpReplyToSenderId,_tmpReplyToSenderName,_tmpReplyToContent,_tmpMediaUrl,_tmpMediaType,_tmpMediaFileName,_tmpMediaMimeType,_tmpMediaFileSize,_tmpMediaWidth,_tmpMediaHeight,_tmpMediaBlurHash,_tmpMediaThumbUrl,_tmpEntitiesJson,_tmpScheduledAt,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // No matching row gives a null result, which is passed back to the suspended caller as
            // the value of getById.
            _result = null;
          }
          return _result;
        } finally {
          // Both the cursor and the query object are freed in finally, because this callable runs
          // exactly once. The query object is back in Room's pool even when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Inserts the entity, or overwrites the existing row with the same `id`, as one atomic step.
   */
  @Override
  public Object upsert(final ScheduledMessageEntity entity, final Continuation<? super Unit> $completion) {
    // The true flag asks CoroutinesRoom to run the callable as a transactional write, in line with
    // the explicit begin/end below.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Opening the transaction before the adapter call means the insert attempt and any update
        // fallback commit or roll back together.
        __db.beginTransaction();
        try {
          // The adapter first tries the INSERT. On a unique-key conflict it runs the UPDATE with
          // the same values instead, so calling this twice with one id leaves one row holding the
          // second call's values.
          __upsertionAdapterOfScheduledMessageEntity.upsert(entity);
          // Marks the transaction for commit. If upsert throws, this line is skipped and
          // endTransaction rolls the write back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always runs. It commits when the success flag was set and otherwise rolls back, then
          // ends the transaction.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Emits the number of rows for one room and re-emits it after each write to the table. A room
   * with no rows emits 0.
   */
  @Override
  public Flow<Integer> observeCountByRoom(final String roomId) {
    // COUNT(*) with no GROUP BY produces a single row holding the count, read below at column
    // index 0.
    final String _sql = "SELECT COUNT(*) FROM scheduled_messages WHERE room_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"scheduled_messages"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The count is taken from column 0 of the first row. The empty-cursor and NULL branches
          // both yield null instead of a number.
          if (_cursor.moveToFirst()) {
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
          // As in observeByRoom, each run closes only its own cursor, and the bound query stays
          // reusable for the next emission.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is returned to Room's pool only once this callable is finalized,
        // because the Flow reuses it for every re-run.
        _statement.release();
      }
    });
  }

  /**
   * Upserts a whole list in one transaction, so either every item is written or, if any item
   * fails, none are kept.
   */
  @Override
  public Object upsertAll(final List<ScheduledMessageEntity> items, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each item takes the same insert-then-update path as upsert(). An empty list runs no
          // statements and commits an empty transaction.
          __upsertionAdapterOfScheduledMessageEntity.upsert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes every scheduled message of one room. A room with no rows, or a null roomId, deletes
   * nothing.
   */
  @Override
  public Object deleteByRoom(final String roomId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrows the shared compiled DELETE. Its argument is bound before the transaction begins,
        // and the statement is returned to the pool in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRoom.acquire();
        int _argIndex = 1;
        // Binding NULL makes the clause `room_id = NULL`, which matches no row, so a null roomId
        // is a no-op rather than an error.
        if (roomId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, roomId);
        }
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows that executeUpdateDelete returns is discarded, so callers
            // cannot tell whether anything was removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outer finally hands the statement back for reuse whether the delete
          // committed or rolled back.
          __preparedStmtOfDeleteByRoom.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Runs the interface's default replaceByRoom inside one Room transaction, so all the database
   * calls it makes commit or roll back together.
   */
  @Override
  public Object replaceByRoom(final String roomId, final List<ScheduledMessageEntity> items, final Continuation<? super Unit> $completion) {
    // withTransaction passes its own continuation to the default method. Any DAO calls made inside
    // join the enclosing transaction instead of opening separate ones.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ScheduledMessageDao.super.replaceByRoom(roomId, items, __cont), $completion);
  }

  /**
   * One-shot read of all rows for a room, returned as a list to the suspended caller. It is empty
   * when nothing matches or when roomId is null.
   */
  @Override
  public Object getByRoom(final String roomId, final Continuation<? super List<ScheduledMessageEntity>> $completion) {
    // Unlike observeByRoom, this query has no ORDER BY, so the list's order is whatever SQLite
    // returns, not sorted by `scheduled_at`.
    final String _sql = "SELECT * FROM scheduled_messages WHERE room_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledMessageEntity>>() {
      @Override
      public List<ScheduledMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name once before the row loop, so each of the 24
          // getColumnIndexOrThrow calls runs once per query, not once per row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "room_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfReplyToMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_message_id");
          final int _cursorIndexOfReplyToSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_id");
          final int _cursorIndexOfReplyToSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_sender_name");
          final int _cursorIndexOfReplyToContent = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_to_content");
          final int _cursorIndexOfMediaUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "media_url");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfMediaFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "media_file_name");
          final int _cursorIndexOfMediaMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_mime_type");
          final int _cursorIndexOfMediaFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "media_file_size");
          final int _cursorIndexOfMediaWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "media_width");
          final int _cursorIndexOfMediaHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "media_height");
          final int _cursorIndexOfMediaBlurHash = CursorUtil.getColumnIndexOrThrow(_cursor, "media_blur_hash");
          final int _cursorIndexOfMediaThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "media_thumb_url");
          final int _cursorIndexOfEntitiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "entities_json");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // Pre-sized to the row count, so three matching rows give a list with capacity 3 and no
          // regrowth while it is filled.
          final List<ScheduledMessageEntity> _result = new ArrayList<ScheduledMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScheduledMessageEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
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
            final String _tmpClientId;
            if (_cursor.isNull(_cursorIndexOfClientId)) {
              _tmpClientId = null;
            } else {
              _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpReplyToMessageId;
            if (_cursor.isNull(_cursorIndexOfReplyToMessageId)) {
              _tmpReplyToMessageId = null;
            } else {
              _tmpReplyToMessageId = _cursor.getString(_cursorIndexOfReplyToMessageId);
            }
            final String _tmpReplyToSenderId;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderId)) {
              _tmpReplyToSenderId = null;
            } else {
              _tmpReplyToSenderId = _cursor.getString(_cursorIndexOfReplyToSenderId);
            }
            final String _tmpReplyToSenderName;
            if (_cursor.isNull(_cursorIndexOfReplyToSenderName)) {
              _tmpReplyToSenderName = null;
            } else {
              _tmpReplyToSenderName = _cursor.getString(_cursorIndexOfReplyToSenderName);
            }
            final String _tmpReplyToContent;
            if (_cursor.isNull(_cursorIndexOfReplyToContent)) {
              _tmpReplyToContent = null;
            } else {
              _tmpReplyToContent = _cursor.getString(_cursorIndexOfReplyToContent);
            }
            final String _tmpMediaUrl;
            if (_cursor.isNull(_cursorIndexOfMediaUrl)) {
              _tmpMediaUrl = null;
            } else {
              _tmpMediaUrl = _cursor.getString(_cursorIndexOfMediaUrl);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            final String _tmpMediaFileName;
            if (_cursor.isNull(_cursorIndexOfMediaFileName)) {
              _tmpMediaFileName = null;
            } else {
              _tmpMediaFileName = _cursor.getString(_cursorIndexOfMediaFileName);
            }
            final String _tmpMediaMimeType;
            if (_cursor.isNull(_cursorIndexOfMediaMimeType)) {
              _tmpMediaMimeType = null;
            } else {
              _tmpMediaMimeType = _cursor.getString(_cursorIndexOfMediaMimeType);
            }
            final long _tmpMediaFileSize;
            _tmpMediaFileSize = _cursor.getLong(_cursorIndexOfMediaFileSize);
            final Integer _tmpMediaWidth;
            if (_cursor.isNull(_cursorIndexOfMediaWidth)) {
              _tmpMediaWidth = null;
            } else {
              _tmpMediaWidth = _cursor.getInt(_cursorIndexOfMediaWidth);
            }
            final Integer _tmpMediaHeight;
            if (_cursor.isNull(_cursorIndexOfMediaHeight)) {
              _tmpMediaHeight = null;
            } else {
              _tmpMediaHeight = _cursor.getInt(_cursorIndexOfMediaHeight);
            }
            final String _tmpMediaBlurHash;
            if (_cursor.isNull(_cursorIndexOfMediaBlurHash)) {
              _tmpMediaBlurHash = null;
            } else {
              _tmpMediaBlurHash = _cursor.getString(_cursorIndexOfMediaBlurHash);
            }
            final String _tmpMediaThumbUrl;
            if (_cursor.isNull(_cursorIndexOfMediaThumbUrl)) {
              _tmpMediaThumbUrl = null;
            } else {
              _tmpMediaThumbUrl = _cursor.getString(_cursorIndexOfMediaThumbUrl);
            }
            final String _tmpEntitiesJson;
            if (_cursor.isNull(_cursorIndexOfEntitiesJson)) {
              _tmpEntitiesJson = null;
            } else {
              _tmpEntitiesJson = _cursor.getString(_cursorIndexOfEntitiesJson);
            }
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Same positional constructor call as the other readers. All three mapping blocks must
            // change together whenever the entity's fields change.
            _item = new ScheduledMessageEntity(_tmpId,_tmpRoomId,_tmpSenderId,_tmpSenderName,_tmpClientId,_tmpContent,_tmpReplyToMessageId,_tmpReplyToSenderId,_tmpReplyToSenderName,_tmpReplyToContent,_tmpMediaUrl,_tmpMediaType,_tmpMediaFileName,_tmpMediaMimeType,_tmpMediaFileSize,_tmpMediaWidth,_tmpMediaHeight,_tmpMediaBlurHash,_tmpMediaThumbUrl,_tmpEntitiesJson,_tmpScheduledAt,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query object released together in finally, because this
          // query runs only once.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Deletes the row with the given id in its own transaction. An unknown or null id removes
   * nothing and does not fail.
   */
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is taken from the shared pool and bound before the transaction opens. Its
        // release is guaranteed by the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, id);
        }
        try {
          __db.beginTransaction();
          try {
            // Runs the single-row DELETE. The affected-row count is ignored, so deleting the same
            // id twice is harmless.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the whole table in one transaction. Any active Flow from this DAO then re-runs and
   * emits an empty list or a zero count.
   */
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // No parameters to bind, so the acquired statement goes straight into the transaction.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Removes all rows at once. Because the call runs inside a transaction, a failure
            // leaves the table as it was.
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
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    // Returns an immutable empty list, so callers can read it but attempts to add to it throw.
    return Collections.emptyList();
  }
}
