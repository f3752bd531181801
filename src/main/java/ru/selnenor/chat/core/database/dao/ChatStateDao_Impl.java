/*
 * Keeps per-chat read, delivery and cache-window state in chat_state. A row is first written whole
 * with upsert. The advance, widen, setHasMoreHistory and delete methods then change one existing
 * row through reusable prepared statements and never create one, so calling them before upsert for
 * that chat changes nothing. The two advance methods and widenCachedRange compute the new value
 * inside a single UPDATE with MAX, MIN and CASE, so a stale seq never moves a stored value the
 * wrong way.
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.selnenor.chat.core.database.entity.ChatStateEntity;

/**
 * Room implementation of [ChatStateDao] over `chat_state`, one row per chat.
 */
@SuppressWarnings("unchecked")
public final class ChatStateDao_Impl implements ChatStateDao {
  /**
   * Database that every method runs against; it also drives the change tracking behind observe.
   */
  private final RoomDatabase __db;

  /**
   * Used only by upsert, the one method that can create a row or lower any stored value.
   */
  private final EntityInsertionAdapter<ChatStateEntity> __insertionAdapterOfChatStateEntity;

  /**
   * The two advance statements can only raise their column for rows that hold a value.
   */
  private final SharedSQLiteStatement __preparedStmtOfAdvanceLastReadSeq;

  private final SharedSQLiteStatement __preparedStmtOfAdvanceLastDeliveredSeq;

  /**
   * Moves only min_cached_seq downward; newest_cached_seq is never touched by this statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfWidenCachedRange;

  /**
   * Plain overwrite of the flag, with no comparison against the stored value.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetHasMoreHistory;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * All five statements and the adapter are built once here with fixed SQL, and each call binds
   * its own values.
   */
  public ChatStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatStateEntity = new EntityInsertionAdapter<ChatStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // On a uniqueness conflict SQLite deletes the old row and inserts this one, so all six
        // columns take the new values.
        return "INSERT OR REPLACE INTO `chat_state` (`chat_id`,`last_read_seq`,`last_delivered_seq`,`min_cached_seq`,`newest_cached_seq`,`has_more_history`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatStateEntity entity) {
        if (entity.getChatId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getChatId());
        }
        statement.bindLong(2, entity.getLastReadSeq());
        statement.bindLong(3, entity.getLastDeliveredSeq());
        // The entity's oldest-cached value is stored in the min_cached_seq column; reads map that
        // column back into the same field.
        statement.bindLong(4, entity.getOldestCachedSeq());
        statement.bindLong(5, entity.getNewestCachedSeq());
        // Stored as 1 for true and 0 for false.
        final int _tmp = entity.getHasMoreHistory() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__preparedStmtOfAdvanceLastReadSeq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // MAX keeps the larger of the stored and given seq. With 10 stored, seq 7 leaves 10 and
        // seq 12 stores 12, so out-of-order calls never move the read mark back.
        final String _query = "UPDATE chat_state SET last_read_seq = MAX(last_read_seq, ?) WHERE chat_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAdvanceLastDeliveredSeq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same MAX rule as the read mark: with 10 stored, a late seq 7 keeps 10.
        final String _query = "UPDATE chat_state SET last_delivered_seq = MAX(last_delivered_seq, ?) WHERE chat_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfWidenCachedRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In the ELSE branch MIN keeps the smaller value: with 50 stored, seq 40 stores 40 and seq
        // 60 leaves 50. A negative stored value also counts as empty and is simply replaced by
        // seq.
        final String _query = "UPDATE chat_state SET min_cached_seq = CASE WHEN min_cached_seq IS NULL OR min_cached_seq <= 0 THEN ? ELSE MIN(min_cached_seq, ?) END WHERE chat_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetHasMoreHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chat_state SET has_more_history = ? WHERE chat_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the whole row, after which the single-column updates above match nothing until
        // upsert writes the row again.
        final String _query = "DELETE FROM chat_state WHERE chat_id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the chat's state once, or null when the chat has no row. A null chatId binds SQL NULL
   * and so also returns null.
   */
  @Override
  public Object get(final String chatId, final Continuation<? super ChatStateEntity> $completion) {
    final String _sql = "SELECT * FROM chat_state WHERE chat_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatStateEntity>() {
      @Override
      public ChatStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfLastReadSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_seq");
          final int _cursorIndexOfLastDeliveredSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "last_delivered_seq");
          // The cursor reads min_cached_seq here and passes it as the entity's oldest-cached
          // argument.
          final int _cursorIndexOfOldestCachedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "min_cached_seq");
          final int _cursorIndexOfNewestCachedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "newest_cached_seq");
          final int _cursorIndexOfHasMoreHistory = CursorUtil.getColumnIndexOrThrow(_cursor, "has_more_history");
          final ChatStateEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final long _tmpLastReadSeq;
            _tmpLastReadSeq = _cursor.getLong(_cursorIndexOfLastReadSeq);
            final long _tmpLastDeliveredSeq;
            _tmpLastDeliveredSeq = _cursor.getLong(_cursorIndexOfLastDeliveredSeq);
            final long _tmpOldestCachedSeq;
            _tmpOldestCachedSeq = _cursor.getLong(_cursorIndexOfOldestCachedSeq);
            final long _tmpNewestCachedSeq;
            _tmpNewestCachedSeq = _cursor.getLong(_cursorIndexOfNewestCachedSeq);
            final boolean _tmpHasMoreHistory;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasMoreHistory);
            // Any non-zero value reads as true.
            _tmpHasMoreHistory = _tmp != 0;
            _result = new ChatStateEntity(_tmpChatId,_tmpLastReadSeq,_tmpLastDeliveredSeq,_tmpOldestCachedSeq,_tmpNewestCachedSeq,_tmpHasMoreHistory);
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
   * Re-runs the query whenever Room reports a write to chat_state. Tracking is per table, so
   * writes for other chats also cause a re-run, and null is emitted while this chat has no row.
   */
  @Override
  public Flow<ChatStateEntity> observe(final String chatId) {
    final String _sql = "SELECT * FROM chat_state WHERE chat_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chat_state"}, new Callable<ChatStateEntity>() {
      @Override
      public ChatStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfLastReadSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_seq");
          final int _cursorIndexOfLastDeliveredSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "last_delivered_seq");
          final int _cursorIndexOfOldestCachedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "min_cached_seq");
          final int _cursorIndexOfNewestCachedSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "newest_cached_seq");
          final int _cursorIndexOfHasMoreHistory = CursorUtil.getColumnIndexOrThrow(_cursor, "has_more_history");
          final ChatStateEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final long _tmpLastReadSeq;
            _tmpLastReadSeq = _cursor.getLong(_cursorIndexOfLastReadSeq);
            final long _tmpLastDeliveredSeq;
            _tmpLastDeliveredSeq = _cursor.getLong(_cursorIndexOfLastDeliveredSeq);
            final long _tmpOldestCachedSeq;
            _tmpOldestCachedSeq = _cursor.getLong(_cursorIndexOfOldestCachedSeq);
            final long _tmpNewestCachedSeq;
            _tmpNewestCachedSeq = _cursor.getLong(_cursorIndexOfNewestCachedSeq);
            final boolean _tmpHasMoreHistory;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasMoreHistory);
            _tmpHasMoreHistory = _tmp != 0;
            _result = new ChatStateEntity(_tmpChatId,_tmpLastReadSeq,_tmpLastDeliveredSeq,_tmpOldestCachedSeq,_tmpNewestCachedSeq,_tmpHasMoreHistory);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The flow reuses the bound statement on every re-run, so it is released only when the
      // garbage collector finalizes this callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Replaces the whole row and, unlike the advance methods, can lower values: writing
   * last_read_seq 5 over a stored 10 stores 5. The write commits only if the insert does not
   * throw.
   */
  @Override
  public Object upsert(final ChatStateEntity state, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatStateEntity.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Raises last_read_seq for one chat if seq is larger. It needs an existing row, and the
   * affected-row count is discarded, so a missing row goes unnoticed.
   */
  @Override
  public Object advanceLastReadSeq(final String chatId, final long seq, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAdvanceLastReadSeq.acquire();
        int _argIndex = 1;
        // seq fills placeholder 1 inside MAX and chatId fills placeholder 2 in the WHERE clause.
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (chatId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, chatId);
        }
        try {
          // The transaction sits inside the try whose finally releases the statement, so the
          // statement is returned even when the update or the commit throws.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAdvanceLastReadSeq.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Raises last_delivered_seq in the same way; a lower seq or a missing row leaves everything as
   * it was.
   */
  @Override
  public Object advanceLastDeliveredSeq(final String chatId, final long seq, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAdvanceLastDeliveredSeq.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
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
          __preparedStmtOfAdvanceLastDeliveredSeq.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Lowers the cached floor toward seq for an existing row and never raises it; newest_cached_seq
   * is left as it is.
   */
  @Override
  public Object widenCachedRange(final String chatId, final long seq, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // A new row starts at 0, which means no seq is cached yet, so it takes the first seq
        // like a NULL floor would.
        final SupportSQLiteStatement _stmt = __preparedStmtOfWidenCachedRange.acquire();
        int _argIndex = 1;
        // The same seq fills both placeholders: the first is used in the THEN branch, the second
        // inside MIN in the ELSE branch.
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, seq);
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
          __preparedStmtOfWidenCachedRange.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets the flag unconditionally, so true can be cleared again, unlike the monotonic seq columns.
   */
  @Override
  public Object setHasMoreHistory(final String chatId, final boolean hasMore, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetHasMoreHistory.acquire();
        int _argIndex = 1;
        // The boolean is bound as 1 or 0 to match how upsert stores it.
        final int _tmp = hasMore ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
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
          __preparedStmtOfSetHasMoreHistory.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Deletes the chat's row; a missing row or a null chatId deletes nothing and the call still
   * completes.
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
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
