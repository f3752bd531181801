/*
 * Keeps a persistent queue of operations in the outbox table. Each row carries an operation type,
 * a JSON payload, a retry count, the last error, the earliest time it may run again and a status.
 * The status columns support one cycle: nextReady finds a due pending row, and claim moves it from
 * 'pending' to 'in_flight' only if it is still pending. The row then ends with deleteById, goes
 * back to 'pending' with a later next_retry_at via markPendingAgain, or is parked as 'failed' via
 * markFailed. resetInFlight and resetRetryWindows undo claims and waits in bulk, and the count
 * Flows re-run whenever the table is written.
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

import ru.selnenor.chat.core.database.entity.OutboxEntity;

/**
 * Room implementation of [OutboxDao] over the `outbox` queue.
 */
@SuppressWarnings("unchecked")
public final class OutboxDao_Impl implements OutboxDao {
  /**
   * Database that all statements and transactions run on; its change notifications drive the Flow
   * re-queries.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT used by insert; shared across calls.
   */
  private final EntityInsertionAdapter<OutboxEntity> __insertionAdapterOfOutboxEntity;

  /**
   * Each SharedSQLiteStatement below is compiled once and reused; callers pair acquire with
   * release in a finally block so the statement is free for the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetInFlight;

  private final SharedSQLiteStatement __preparedStmtOfClaim;

  private final SharedSQLiteStatement __preparedStmtOfMarkPendingAgain;

  private final SharedSQLiteStatement __preparedStmtOfMarkFailed;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfResetRetryWindows;

  public OutboxDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOutboxEntity = new EntityInsertionAdapter<OutboxEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite generate a new id, while any
        // other id is stored as given. OR ABORT makes a clash with an existing id throw instead of
        // overwriting that row.
        return "INSERT OR ABORT INTO `outbox` (`id`,`operation_type`,`payload_json`,`created_at`,`attempts`,`last_error`,`next_retry_at`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final OutboxEntity entity) {
        // Binding order must follow the column list above: id, type, payload, created_at,
        // attempts, last_error, next_retry_at, status.
        statement.bindLong(1, entity.getId());
        if (entity.getOperationType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOperationType());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPayloadJson());
        }
        statement.bindLong(4, entity.getCreatedAtMs());
        statement.bindLong(5, entity.getAttempts());
        if (entity.getLastError() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastError());
        }
        statement.bindLong(7, entity.getNextRetryAt());
        if (entity.getStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStatus());
        }
      }
    };
    // Used by resetInFlight: returns every in_flight row to pending and leaves attempts and
    // next_retry_at untouched.
    this.__preparedStmtOfResetInFlight = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE outbox SET status = 'pending' WHERE status = 'in_flight'";
        return _query;
      }
    };
    // Used by claim: the status check in the WHERE clause makes the claim conditional, so when two
    // callers claim the same pending row, only the first changes it and gets a count of 1.
    this.__preparedStmtOfClaim = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE outbox SET status = 'in_flight' WHERE id = ? AND status = 'pending'";
        return _query;
      }
    };
    // Used by markPendingAgain: sets pending and overwrites attempts, last_error and next_retry_at
    // with the caller's values, whatever the current status.
    this.__preparedStmtOfMarkPendingAgain = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE outbox SET status = 'pending', attempts = ?, last_error = ?, next_retry_at = ? WHERE id = ?";
        return _query;
      }
    };
    // Used by markFailed: sets failed with the caller's attempts and error; next_retry_at is left
    // as it was.
    this.__preparedStmtOfMarkFailed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE outbox SET status = 'failed', attempts = ?, last_error = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM outbox WHERE id = ?";
        return _query;
      }
    };
    // Used by resetRetryWindows: pulls any future next_retry_at back to the given time and leaves
    // rows that are already due alone.
    this.__preparedStmtOfResetRetryWindows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE outbox SET next_retry_at = ? WHERE next_retry_at > ?";
        return _query;
      }
    };
  }

  /**
   * Inserts one row in a transaction and returns the row id SQLite assigned or kept, so an entity
   * built with id 0 learns its generated id here.
   */
  @Override
  public Object insert(final OutboxEntity entity, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfOutboxEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Finds, without claiming it, the oldest pending row whose next_retry_at is at or before now,
   * optionally filtered by type, which fills three slots. With type null, ? IS NULL lets any type
   * through, but NULL = 'restart' is NULL, so restart rows are excluded. With type 'restart', only
   * restart rows qualify; with any other type, only that type does. Returns null when nothing is
   * due. Another caller can read the same row, so the result must go through claim before it is
   * processed.
   */
  @Override
  public Object nextReady(final long now, final String type, final Continuation<? super OutboxEntity> $completion) {
    final String _sql = "SELECT * FROM outbox WHERE next_retry_at <= ? AND status = 'pending' AND (? IS NULL OR operation_type = ?) AND (? = 'restart' OR operation_type != 'restart') ORDER BY created_at ASC, id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // now is compared directly with next_retry_at, so both must use the same unit;
    // observePendingReadyCount treats next_retry_at as milliseconds.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 3;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 4;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // Rows created in the same millisecond keep their insertion order through the id.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OutboxEntity>() {
      @Override
      public OutboxEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_type");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final OutboxEntity _result;
          // LIMIT 1 leaves at most one row to map; an empty cursor yields null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOperationType;
            if (_cursor.isNull(_cursorIndexOfOperationType)) {
              _tmpOperationType = null;
            } else {
              _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final long _tmpNextRetryAt;
            _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            _result = new OutboxEntity(_tmpId,_tmpOperationType,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAttempts,_tmpLastError,_tmpNextRetryAt,_tmpStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot query, so the statement is released together with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Counts every row not marked failed, so pending and in_flight rows both count, whatever their
   * next_retry_at. Re-emitted after each write to outbox.
   */
  @Override
  public Flow<Integer> observePendingCount() {
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE status != 'failed'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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
   * Like observePendingCount, except that a restart row counts only once its next_retry_at has
   * passed, while rows of every other type count at once. strftime('%s','now') gives whole seconds
   * from the database clock, and multiplying by 1000 compares them with the millisecond
   * next_retry_at. At 120 s, a restart row due at 119500 counts and one due at 121000 does not.
   * The current time is read whenever the query runs, which happens on each write to outbox.
   */
  @Override
  public Flow<Integer> observePendingReadyCount() {
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE status != 'failed' AND (operation_type != 'restart' OR next_retry_at <= CAST(strftime('%s', 'now') AS INTEGER) * 1000)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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
   * Counts non-failed rows of one type, including in_flight rows and rows still waiting for
   * next_retry_at; a null type binds NULL and counts nothing.
   */
  @Override
  public Object countActiveByType(final String type, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE status != 'failed' AND operation_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Runs the bulk reset and returns how many rows moved from in_flight back to pending, so rows
   * that were claimed but never finished become eligible for nextReady again. Running it while
   * other work still holds claims would undo those claims too, making their rows claimable a
   * second time.
   */
  @Override
  public Object resetInFlight(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetInFlight.acquire();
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
          __preparedStmtOfResetInFlight.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the number of rows changed: 1 when the row was pending and is now in_flight, and 0
   * when it was already in_flight, failed, deleted or never existed. Only a result of 1 means this
   * caller now owns the row.
   */
  @Override
  public Object claim(final long id, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaim.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          // Returns the shared statement even when the update throws.
          __preparedStmtOfClaim.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Puts a row back in the queue after an unsuccessful attempt. The caller computes the new
   * attempt count and next_retry_at, and the DAO stores them as given: attempts 3 with nextRetryAt
   * set to now + 30000 makes nextReady skip the row until that time. An unknown id changes nothing
   * and raises no error.
   */
  @Override
  public Object markPendingAgain(final long id, final int attempts, final String lastError, final long nextRetryAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPendingAgain.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, attempts);
        _argIndex = 2;
        if (lastError == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastError);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, nextRetryAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfMarkPendingAgain.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Parks a row as failed: nextReady, countActiveByType, oldestPending and both count Flows leave
   * failed rows out, while getAll still returns them. An unknown id changes nothing.
   */
  @Override
  public Object markFailed(final long id, final int attempts, final String lastError, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFailed.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, attempts);
        _argIndex = 2;
        if (lastError == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastError);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfMarkFailed.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Removes the row for good, so it drops out of every query and count; deleting an unknown id
   * does nothing.
   */
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Makes every waiting row due at once: now fills both slots, so any next_retry_at later than now
   * becomes now. With now 1000, a row due at 5000 becomes 1000 and a row due at 800 stays at 800.
   * No status filter applies, so failed and in_flight rows are rewritten too, though nextReady
   * still returns only pending ones.
   */
  @Override
  public Object resetRetryWindows(final long now, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetRetryWindows.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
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
          __preparedStmtOfResetRetryWindows.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the oldest row of the given type whose status is not failed, so an in_flight row can
   * be returned and next_retry_at is not checked. Returns null when no row matches; a null type
   * matches nothing.
   */
  @Override
  public Object oldestPending(final String type, final Continuation<? super OutboxEntity> $completion) {
    final String _sql = "SELECT * FROM outbox WHERE operation_type = ? AND status != 'failed' ORDER BY created_at ASC, id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OutboxEntity>() {
      @Override
      public OutboxEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_type");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final OutboxEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOperationType;
            if (_cursor.isNull(_cursorIndexOfOperationType)) {
              _tmpOperationType = null;
            } else {
              _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final long _tmpNextRetryAt;
            _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            _result = new OutboxEntity(_tmpId,_tmpOperationType,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAttempts,_tmpLastError,_tmpNextRetryAt,_tmpStatus);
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
   * Loads the whole queue, failed rows included, in the same created_at-then-id order that
   * nextReady uses.
   */
  @Override
  public Object getAll(final Continuation<? super List<OutboxEntity>> $completion) {
    final String _sql = "SELECT * FROM outbox ORDER BY created_at ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OutboxEntity>>() {
      @Override
      public List<OutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperationType = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_type");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OutboxEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOperationType;
            if (_cursor.isNull(_cursorIndexOfOperationType)) {
              _tmpOperationType = null;
            } else {
              _tmpOperationType = _cursor.getString(_cursorIndexOfOperationType);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final long _tmpNextRetryAt;
            _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            _item = new OutboxEntity(_tmpId,_tmpOperationType,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAttempts,_tmpLastError,_tmpNextRetryAt,_tmpStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot query, so the statement goes back to the pool as soon as the cursor is
          // closed.
          _statement.release();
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
