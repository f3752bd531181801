/*
 * Reads and writes emoji reaction rows in the `message_reactions` table through Room, keyed by the
 * row id of the message they belong to. The constructor builds one insertion adapter and three
 * reusable delete statements, all bound to the same database handle. Every suspend method wraps
 * its work in a Callable and hands it to CoroutinesRoom.execute, which returns the result through
 * the Continuation. Writes run inside a transaction. The observe method instead returns a Flow
 * that runs the same select again each time the table changes.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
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

import ru.selnenor.chat.core.database.entity.MessageReactionEntity;

/**
 * Room implementation of [MessageReactionDao] over `message_reactions`.
 */
@SuppressWarnings("unchecked")
public final class MessageReactionDao_Impl implements MessageReactionDao {
  /**
   * Single database handle behind every query, statement and transaction in this class.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole entities with INSERT OR REPLACE, so a row that clashes on a unique constraint is
   * replaced instead of making the insert fail.
   */
  private final EntityInsertionAdapter<MessageReactionEntity> __insertionAdapterOfMessageReactionEntity;

  /**
   * Compiled once and shared: each use must acquire it, bind its arguments, run it and release it
   * before another caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserEmoji;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMessageRowId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByServerId;

  public MessageReactionDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageReactionEntity = new EntityInsertionAdapter<MessageReactionEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that was never saved is written
        // without a key value, while any other id is written as given.
        return "INSERT OR REPLACE INTO `message_reactions` (`id`,`server_id`,`message_row_id`,`user_id`,`user_name`,`emoji`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final MessageReactionEntity entity) {
        // Bind positions 1 to 7 must follow the column order in the INSERT text above, so
        // reordering either one without the other writes values into the wrong columns.
        statement.bindLong(1, entity.getId());
        // Nullable string fields are bound with bindNull, so null is never passed to bindString.
        if (entity.getServerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getServerId());
        }
        statement.bindLong(3, entity.getMessageRowId());
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUserId());
        }
        if (entity.getUserName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUserName());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEmoji());
        }
        statement.bindLong(7, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfDeleteByUserEmoji = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQL `=` is never true against NULL, so a null userId or emoji bound here deletes
        // nothing.
        final String _query = "DELETE FROM message_reactions WHERE message_row_id = ? AND user_id = ? AND emoji = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMessageRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM message_reactions WHERE message_row_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByServerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // As above, a null serverId matches no rows, so rows whose server_id is NULL are never
        // removed by this statement.
        final String _query = "DELETE FROM message_reactions WHERE server_id = ?";
        return _query;
      }
    };
  }

  /**
   * One-shot read of every reaction on one message, returned in the order SQLite yields them, or
   * as an empty list when none match. The query comes from Room's statement pool. The cancellation
   * signal lets coroutine cancellation abort the running query, and false means no transaction is
   * opened for this read.
   */
  @Override
  public Object getByMessageRowId(final long messageRowId, final Continuation<? super List<MessageReactionEntity>> $completion) {
    final String _sql = "SELECT * FROM message_reactions WHERE message_row_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageRowId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageReactionEntity>>() {
      @Override
      public List<MessageReactionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, and the lookup throws if
          // `SELECT *` no longer returns a column with that name.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_row_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // The row count sizes the list up front, so adding rows never has to grow it.
          final List<MessageReactionEntity> _result = new ArrayList<MessageReactionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageReactionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpServerId;
            // Text columns are checked for NULL first so a missing value becomes a Java null,
            // while id, message_row_id and created_at are read straight as longs.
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
            _item = new MessageReactionEntity(_tmpId,_tmpServerId,_tmpMessageRowId,_tmpUserId,_tmpUserName,_tmpEmoji,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and then releasing the statement in finally returns the pooled
          // query even when mapping a row throws. This statement serves exactly one call.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns a Flow that runs the select on collection and again whenever Room reports a write to
   * `message_reactions`. Each emission is a freshly built list, and the query runs outside a
   * transaction.
   */
  @Override
  public Flow<List<MessageReactionEntity>> observeByMessageRowId(final long messageRowId) {
    final String _sql = "SELECT * FROM message_reactions WHERE message_row_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageRowId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"message_reactions"}, new Callable<List<MessageReactionEntity>>() {
      @Override
      public List<MessageReactionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_row_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<MessageReactionEntity> _result = new ArrayList<MessageReactionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageReactionEntity _item;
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
            _item = new MessageReactionEntity(_tmpId,_tmpServerId,_tmpMessageRowId,_tmpUserId,_tmpUserName,_tmpEmoji,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run, because the same bound statement is reused for
          // every later emission of the Flow.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only when this Callable is finalized, since the Flow may
        // query again at any time until then.
        _statement.release();
      }
    });
  }

  /**
   * Inserts or replaces one reaction inside a transaction and returns the row id from
   * insertAndReturnId. For an entity whose id is 0, that is the key the database assigned.
   */
  @Override
  public Object upsert(final MessageReactionEntity reaction, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
          // write back.
          final Long _result = __insertionAdapterOfMessageReactionEntity.insertAndReturnId(reaction);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Writes all given reactions in one transaction, so a failure on any of them rolls back every
   * row from this call. The returned ids come from insertAndReturnIdsList, one per input row.
   */
  @Override
  public Object upsertAll(final List<MessageReactionEntity> reactions, final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          final List<Long> _result = __insertionAdapterOfMessageReactionEntity.insertAndReturnIdsList(reactions);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes one user's reaction of one emoji from one message. Arguments are bound before the
   * transaction opens, and the count of deleted rows is discarded, so a call that matches nothing
   * still completes normally.
   */
  @Override
  public Object deleteByUserEmoji(final long messageRowId, final String userId, final String emoji, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserEmoji.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, messageRowId);
        _argIndex = 2;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        _argIndex = 3;
        if (emoji == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, emoji);
        }
        try {
          // The transaction sits inside the try whose finally releases the statement, so the
          // statement is freed after the transaction ends, whether the delete succeeds or throws.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByUserEmoji.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Deletes every reaction on the given message in one statement. Zero matching rows is not an
   * error.
   */
  @Override
  public Object deleteByMessageRowId(final long messageRowId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMessageRowId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, messageRowId);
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
          __preparedStmtOfDeleteByMessageRowId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Deletes reactions by their server_id, with the same acquire, bind, run and release order as
   * the other deletes.
   */
  @Override
  public Object deleteByServerId(final String serverId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByServerId.acquire();
        int _argIndex = 1;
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
          __preparedStmtOfDeleteByServerId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    // Collections.emptyList returns a shared list that cannot be modified, so callers cannot add
    // to it.
    return Collections.emptyList();
  }
}
