/*
 * Reads and writes folder rows in the chat_folders table through the RoomDatabase passed to the
 * constructor. upsert and upsertAll share one INSERT OR REPLACE adapter. deleteById, deleteAll and
 * updateOrderIndex each acquire a reusable prepared statement, bind it, run it in its own
 * transaction and release it. Reads map each cursor row column by column into a ChatFolderEntity,
 * ordered by order_index ascending: observeAll re-emits the list whenever chat_folders changes,
 * while getAll and getById run once. replaceAll and applyOrder wrap the interface's default bodies
 * in one transaction so their several steps commit together.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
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

import ru.selnenor.chat.core.database.entity.ChatFolderEntity;

/**
 * Room implementation of [ChatFolderDao] over `chat_folders`.
 */
@SuppressWarnings("unchecked")
public final class ChatFolderDao_Impl implements ChatFolderDao {
  /**
   * Database that every method here runs against; it also supplies the transactions and the change
   * tracking that drives observeAll.
   */
  private final RoomDatabase __db;

  /**
   * Shared by upsert and upsertAll, so both write the same eight columns under the same
   * replace-on-conflict rule.
   */
  private final EntityInsertionAdapter<ChatFolderEntity> __insertionAdapterOfChatFolderEntity;

  /**
   * Reusable DELETE by id; deleteById acquires it, binds the id and releases it in a finally block
   * so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Reusable DELETE with no WHERE clause, so running it empties the whole table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Reusable UPDATE that changes only order_index for one id, leaving updated_at and the other
   * columns as they were.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateOrderIndex;

  /**
   * The adapter and the three statements are built once per DAO instance with fixed SQL; values
   * are bound separately on each call.
   */
  public ChatFolderDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatFolderEntity = new EntityInsertionAdapter<ChatFolderEntity>(__db) {
      @Override
      protected String createQuery() {
        // On a uniqueness conflict SQLite deletes the existing row and inserts the new one, so
        // every column, created_at included, takes the values of the entity passed in.
        return "INSERT OR REPLACE INTO `chat_folders` (`id`,`name`,`emoji`,`order_index`,`include_chat_ids_json`,`include_types_json`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Binds entity fields to placeholders 1 to 8 in the same order as the column list above, so
      // a column moved in one place and not the other would put values into the wrong columns.
      // Text fields bind SQL NULL when null, while order_index, created_at and updated_at are
      // primitives and always bind a number.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatFolderEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEmoji());
        }
        statement.bindLong(4, entity.getOrderIndex());
        if (entity.getIncludeChatIdsJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getIncludeChatIdsJson());
        }
        if (entity.getIncludeTypesJson() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIncludeTypesJson());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getUpdatedAt());
      }
    };
    // A null id binds SQL NULL, and id = NULL is never true in SQL, so such a call deletes
    // nothing.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_folders WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_folders";
        return _query;
      }
    };
    // Placeholder 1 takes the new order index and placeholder 2 the id, which is the order
    // updateOrderIndex binds them in.
    this.__preparedStmtOfUpdateOrderIndex = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE chat_folders SET order_index = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns a Flow that runs the query when collected and again each time Room reports a change to
   * chat_folders. Any upsert, delete or reorder through this DAO therefore makes it emit a freshly
   * rebuilt list.
   */
  @Override
  public Flow<List<ChatFolderEntity>> observeAll() {
    final String _sql = "SELECT * FROM chat_folders ORDER BY order_index ASC";
    // Acquired with 0 arguments because the query has no placeholders. The same statement object
    // serves every re-run of the flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag keeps each run outside a transaction. The table array names what the
    // invalidation tracker watches, so writes to other tables do not trigger a re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chat_folders"}, new Callable<List<ChatFolderEntity>>() {
      @Override
      public List<ChatFolderEntity> call() throws Exception {
        // Each emission opens a new cursor, and the finally block closes it even when a column
        // lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per run rather than once per row. A missing
          // column makes getColumnIndexOrThrow throw IllegalArgumentException, which fails the
          // flow.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "order_index");
          final int _cursorIndexOfIncludeChatIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "include_chat_ids_json");
          final int _cursorIndexOfIncludeTypesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "include_types_json");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is pre-sized to the row count. An empty table yields an empty list, never
          // null.
          final List<ChatFolderEntity> _result = new ArrayList<ChatFolderEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatFolderEntity _item;
            final String _tmpId;
            // Each nullable text column is checked with isNull first, so an SQL NULL maps
            // explicitly to a Java null field.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpEmoji;
            if (_cursor.isNull(_cursorIndexOfEmoji)) {
              _tmpEmoji = null;
            } else {
              _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            }
            final int _tmpOrderIndex;
            // order_index, created_at and updated_at are read without a null check, matching their
            // primitive entity fields.
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final String _tmpIncludeChatIdsJson;
            if (_cursor.isNull(_cursorIndexOfIncludeChatIdsJson)) {
              _tmpIncludeChatIdsJson = null;
            } else {
              _tmpIncludeChatIdsJson = _cursor.getString(_cursorIndexOfIncludeChatIdsJson);
            }
            final String _tmpIncludeTypesJson;
            if (_cursor.isNull(_cursorIndexOfIncludeTypesJson)) {
              _tmpIncludeTypesJson = null;
            } else {
              _tmpIncludeTypesJson = _cursor.getString(_cursorIndexOfIncludeTypesJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Arguments follow the entity constructor's parameter order, which matches the column
            // order of the insert statement.
            _item = new ChatFolderEntity(_tmpId,_tmpName,_tmpEmoji,_tmpOrderIndex,_tmpIncludeChatIdsJson,_tmpIncludeTypesJson,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement has to outlive a single run because the flow re-queries with it. It is
      // released only when the garbage collector finalizes this callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * One-shot form of observeAll, with the same query and row mapping; it suspends until the whole
   * list is built. Cancelling the calling coroutine fires the cancellation signal, which lets Room
   * stop the running query.
   */
  @Override
  public Object getAll(final Continuation<? super List<ChatFolderEntity>> $completion) {
    final String _sql = "SELECT * FROM chat_folders ORDER BY order_index ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChatFolderEntity>>() {
      @Override
      public List<ChatFolderEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "order_index");
          final int _cursorIndexOfIncludeChatIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "include_chat_ids_json");
          final int _cursorIndexOfIncludeTypesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "include_types_json");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<ChatFolderEntity> _result = new ArrayList<ChatFolderEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatFolderEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpEmoji;
            if (_cursor.isNull(_cursorIndexOfEmoji)) {
              _tmpEmoji = null;
            } else {
              _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            }
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final String _tmpIncludeChatIdsJson;
            if (_cursor.isNull(_cursorIndexOfIncludeChatIdsJson)) {
              _tmpIncludeChatIdsJson = null;
            } else {
              _tmpIncludeChatIdsJson = _cursor.getString(_cursorIndexOfIncludeChatIdsJson);
            }
            final String _tmpIncludeTypesJson;
            if (_cursor.isNull(_cursorIndexOfIncludeTypesJson)) {
              _tmpIncludeTypesJson = null;
            } else {
              _tmpIncludeTypesJson = _cursor.getString(_cursorIndexOfIncludeTypesJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new ChatFolderEntity(_tmpId,_tmpName,_tmpEmoji,_tmpOrderIndex,_tmpIncludeChatIdsJson,_tmpIncludeTypesJson,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Here the statement is released straight after the single run because nothing reuses
          // it, unlike in observeAll.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the folder with this id, or null when no row matches. A null id binds SQL NULL, which
   * matches no row, so it also returns null.
   */
  @Override
  public Object getById(final String id, final Continuation<? super ChatFolderEntity> $completion) {
    final String _sql = "SELECT * FROM chat_folders WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatFolderEntity>() {
      @Override
      public ChatFolderEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "order_index");
          final int _cursorIndexOfIncludeChatIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "include_chat_ids_json");
          final int _cursorIndexOfIncludeTypesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "include_types_json");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final ChatFolderEntity _result;
          // moveToFirst returns false on an empty result, which selects the null branch. Only the
          // first row is ever read.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpEmoji;
            if (_cursor.isNull(_cursorIndexOfEmoji)) {
              _tmpEmoji = null;
            } else {
              _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            }
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final String _tmpIncludeChatIdsJson;
            if (_cursor.isNull(_cursorIndexOfIncludeChatIdsJson)) {
              _tmpIncludeChatIdsJson = null;
            } else {
              _tmpIncludeChatIdsJson = _cursor.getString(_cursorIndexOfIncludeChatIdsJson);
            }
            final String _tmpIncludeTypesJson;
            if (_cursor.isNull(_cursorIndexOfIncludeTypesJson)) {
              _tmpIncludeTypesJson = null;
            } else {
              _tmpIncludeTypesJson = _cursor.getString(_cursorIndexOfIncludeTypesJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ChatFolderEntity(_tmpId,_tmpName,_tmpEmoji,_tmpOrderIndex,_tmpIncludeChatIdsJson,_tmpIncludeTypesJson,_tmpCreatedAt,_tmpUpdatedAt);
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
   * Inserts one folder or fully replaces the existing row. The true flag makes CoroutinesRoom run
   * the callable on Room's transaction dispatcher, and the explicit begin/end pair makes the write
   * atomic.
   */
  @Override
  public Object upsert(final ChatFolderEntity folder, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatFolderEntity.insert(folder);
          // Reached only when the insert did not throw. endTransaction then commits, whereas
          // without this flag it rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Writes the folders in list order inside one transaction, so either all rows land or none do.
   * If the list holds two entries with the same key, the later one wins because its insert
   * replaces the earlier row. An empty list commits an empty transaction.
   */
  @Override
  public Object upsertAll(final List<ChatFolderEntity> folders, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatFolderEntity.insert(folders);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes the row with this id. When no row matches, the call still completes normally.
   */
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The outer finally
        // returns it to the shared slot even when the transaction throws.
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
            // The affected-row count is discarded, so callers cannot tell whether anything was
            // deleted.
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
   * Empties chat_folders in one statement; a collector of observeAll then receives an empty list.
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
   * Sets order_index for one folder, and an unknown id updates nothing. Other folders keep their
   * indices, so two folders can share a value, and SQL then leaves their relative order in
   * observeAll and getAll unspecified.
   */
  @Override
  public Object updateOrderIndex(final String id, final int orderIndex, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOrderIndex.acquire();
        int _argIndex = 1;
        // The index goes to placeholder 1 and the id to placeholder 2, matching SET order_index =
        // ? WHERE id = ?.
        _stmt.bindLong(_argIndex, orderIndex);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfUpdateOrderIndex.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Runs the interface's default replaceAll inside withTransaction, so every DAO call that body
   * makes commits or rolls back as one unit. Room reports the table change after the transaction
   * ends, so observeAll sees the final state rather than each step.
   */
  @Override
  public Object replaceAll(final List<ChatFolderEntity> folders, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ChatFolderDao.super.replaceAll(folders, __cont), $completion);
  }

  /**
   * Wraps the default applyOrder the same way, so all order changes it makes for orderedIds commit
   * together or not at all.
   */
  @Override
  public Object applyOrder(final List<String> orderedIds, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ChatFolderDao.super.applyOrder(orderedIds, __cont), $completion);
  }

  /**
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
