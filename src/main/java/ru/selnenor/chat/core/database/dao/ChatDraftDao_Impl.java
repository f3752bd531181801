/*
 * Stores one text draft per chat in the chat_drafts table, keyed by chat_id. delete and upsert run
 * through Room's coroutine path inside explicit transactions. get reads a single row with a
 * cancellable query. observeAll returns a Flow that re-runs its SELECT whenever chat_drafts
 * changes. The DELETE statement and the upsert adapters are built once in the constructor and
 * shared across calls.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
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

import ru.selnenor.chat.core.database.entity.ChatDraftEntity;

@SuppressWarnings("unchecked")
public final class ChatDraftDao_Impl implements ChatDraftDao {
  private final RoomDatabase __db;

  /**
   * One compiled DELETE is reused. acquire() hands it out and release() returns it, so each
   * acquire must be paired with a release in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Pairs an INSERT adapter with an UPDATE adapter. upsert tries the INSERT first and falls back
   * to the UPDATE when the insert hits a unique-constraint conflict.
   */
  private final EntityUpsertionAdapter<ChatDraftEntity> __upsertionAdapterOfChatDraftEntity;

  public ChatDraftDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_drafts WHERE chat_id = ?";
        return _query;
      }
    };
    this.__upsertionAdapterOfChatDraftEntity = new EntityUpsertionAdapter<ChatDraftEntity>(new EntityInsertionAdapter<ChatDraftEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT INTO `chat_drafts` (`chat_id`,`text`,`updated_at`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatDraftEntity entity) {
        // Nullable columns bind NULL explicitly, because bindString does not accept a null value.
        if (entity.getChatId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getChatId());
        }
        if (entity.getText() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getText());
        }
        // updated_at is a primitive long, so a value is always bound for it.
        statement.bindLong(3, entity.getUpdatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<ChatDraftEntity>(__db) {
      @Override
      protected String createQuery() {
        // chat_id appears twice. Index 1 sets the column and index 4 selects the row. Both are
        // bound from the same entity, so for chatId "a" both get "a" and the key stays the same.
        return "UPDATE `chat_drafts` SET `chat_id` = ?,`text` = ?,`updated_at` = ? WHERE `chat_id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatDraftEntity entity) {
        if (entity.getChatId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getChatId());
        }
        if (entity.getText() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getText());
        }
        statement.bindLong(3, entity.getUpdatedAt());
        // The WHERE key comes from the entity itself. A null chat_id binds NULL, and "chat_id =
        // NULL" matches no row, so the update changes nothing.
        if (entity.getChatId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getChatId());
        }
      }
    });
  }

  @Override
  public Object delete(final String chatId, final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        // A null chatId binds NULL, which matches no row, so nothing is deleted.
        if (chatId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, chatId);
        }
        // The outer finally releases the shared statement even if beginTransaction or the delete
        // throws.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            // If the transaction is not marked successful, endTransaction rolls the delete back.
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

  @Override
  public Object upsert(final ChatDraftEntity draft, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Any exception other than the handled conflict skips setTransactionSuccessful, so
          // endTransaction rolls the write back.
          __upsertionAdapterOfChatDraftEntity.upsert(draft);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ChatDraftEntity>> observeAll() {
    final String _sql = "SELECT * FROM chat_drafts ORDER BY updated_at DESC";
    // This query has no arguments. The query object is captured by the Flow's callable and reused
    // on every re-run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing "chat_drafts" makes any write to that table invalidate the Flow and re-run call().
    // Passing false runs the query outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chat_drafts"}, new Callable<List<ChatDraftEntity>>() {
      @Override
      public List<ChatDraftEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is pre-sized to the row count. An empty table yields an empty list, not null.
          final List<ChatDraftEntity> _result = new ArrayList<ChatDraftEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatDraftEntity _item;
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new ChatDraftEntity(_tmpChatId,_tmpText,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Because the Flow can re-run indefinitely, the shared query is released only when this
      // callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object get(final String chatId, final Continuation<? super ChatDraftEntity> $completion) {
    final String _sql = "SELECT * FROM chat_drafts WHERE chat_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    // The signal lets coroutine cancellation abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatDraftEntity>() {
      @Override
      public ChatDraftEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final ChatDraftEntity _result;
          // Only the first row is read. If no row matches, the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ChatDraftEntity(_tmpChatId,_tmpText,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This is a one-shot query, unlike observeAll, so its statement is released right after
          // the read.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed, because every column maps directly to a String or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
