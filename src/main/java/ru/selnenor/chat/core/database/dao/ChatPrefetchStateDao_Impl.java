/*
 * Stores chat_prefetch_state rows keyed by chat_id, each holding an oldest_ts text value and a
 * done flag. get reads a chat's row once and returns null when there is none. upsert writes the
 * whole row with INSERT OR REPLACE inside a transaction. The done flag is stored as 1 or 0 and
 * read back as true for any non-zero value.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import ru.selnenor.chat.core.database.entity.ChatPrefetchStateEntity;

/**
 * Room implementation of [ChatPrefetchStateDao] over `chat_prefetch_state`.
 */
@SuppressWarnings("unchecked")
public final class ChatPrefetchStateDao_Impl implements ChatPrefetchStateDao {
  /**
   * Database that both methods run against; it also supplies the transaction used by upsert.
   */
  private final RoomDatabase __db;

  /**
   * Only write path in this DAO, so every change replaces the whole row.
   */
  private final EntityInsertionAdapter<ChatPrefetchStateEntity> __insertionAdapterOfChatPrefetchStateEntity;

  public ChatPrefetchStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatPrefetchStateEntity = new EntityInsertionAdapter<ChatPrefetchStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // Because the row is replaced as a whole, changing only done or only oldest_ts needs a
        // prior get so the other field can be written back unchanged.
        return "INSERT OR REPLACE INTO `chat_prefetch_state` (`chat_id`,`oldest_ts`,`done`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatPrefetchStateEntity entity) {
        if (entity.getChatId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getChatId());
        }
        if (entity.getOldestTs() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOldestTs());
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        final int _tmp = entity.getDone() ? 1 : 0;
        statement.bindLong(3, _tmp);
      }
    };
  }

  @Override
  public Object get(final String chatId, final Continuation<? super ChatPrefetchStateEntity> $completion) {
    // LIMIT 1 stops the scan at the first match. A null chatId binds SQL NULL and matches nothing.
    final String _sql = "SELECT * FROM chat_prefetch_state WHERE chat_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatPrefetchStateEntity>() {
      @Override
      public ChatPrefetchStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfOldestTs = CursorUtil.getColumnIndexOrThrow(_cursor, "oldest_ts");
          final int _cursorIndexOfDone = CursorUtil.getColumnIndexOrThrow(_cursor, "done");
          final ChatPrefetchStateEntity _result;
          // An empty result selects the null branch, which is how callers learn that no state
          // exists yet for the chat.
          if (_cursor.moveToFirst()) {
            final String _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getString(_cursorIndexOfChatId);
            }
            final String _tmpOldestTs;
            if (_cursor.isNull(_cursorIndexOfOldestTs)) {
              _tmpOldestTs = null;
            } else {
              _tmpOldestTs = _cursor.getString(_cursorIndexOfOldestTs);
            }
            final boolean _tmpDone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDone);
            // Any non-zero value reads as true, so a stored 2 would also give true.
            _tmpDone = _tmp != 0;
            _result = new ChatPrefetchStateEntity(_tmpChatId,_tmpOldestTs,_tmpDone);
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
   * Inserts or replaces the row in a transaction. If the insert throws, the success flag is never
   * set and endTransaction rolls the write back.
   */
  @Override
  public Object upsert(final ChatPrefetchStateEntity state, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatPrefetchStateEntity.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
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
