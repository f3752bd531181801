/*
 * Persists and reads sync progress rows in the `sync_state` table through Room: a last
 * acknowledged sequence number, an optional session id and resume URL, and an update timestamp,
 * each keyed by an integer id. Reads go through `get`, which runs once, or `observe`, which
 * re-queries whenever `sync_state` changes. Writes are either a whole-row upsert or two narrow
 * UPDATEs, one for the session fields and one for the sequence. The narrow UPDATEs only touch an
 * existing row, so a row for the id must be upserted before they have any effect.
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.selnenor.chat.core.database.entity.SyncStateEntity;

/**
 * Room implementation of [SyncStateDao] over the single-row `sync_state` table.
 */
@SuppressWarnings("unchecked")
public final class SyncStateDao_Impl implements SyncStateDao {
  /**
   * Database that every query, transaction and prepared statement in this class runs against.
   */
  private final RoomDatabase __db;

  /**
   * Tries the INSERT adapter first and, on a unique-constraint conflict, falls back to the UPDATE
   * adapter, so one call covers both a new row and an existing row.
   */
  private final EntityUpsertionAdapter<SyncStateEntity> __upsertionAdapterOfSyncStateEntity;

  /**
   * Reused prepared statement for `updateSession`; each use must acquire it and release it
   * afterwards so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateSession;

  /**
   * Reused prepared statement for `advanceLastAckSeq`, with the same acquire and release rule as
   * the session statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfAdvanceLastAckSeq;

  public SyncStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfSyncStateEntity = new EntityUpsertionAdapter<SyncStateEntity>(new EntityInsertionAdapter<SyncStateEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT INTO `sync_state` (`id`,`last_ack_seq`,`session_id`,`resume_url`,`updated_at`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final SyncStateEntity entity) {
        // Parameter positions follow the column list in the INSERT text, so adding a column means
        // changing both the query and these binds.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLastAckSeq());
        // A null session id or resume URL is stored as SQL NULL, and `get` and `observe` read it
        // back as null.
        if (entity.getSessionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSessionId());
        }
        if (entity.getResumeGatewayUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getResumeGatewayUrl());
        }
        statement.bindLong(5, entity.getUpdatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<SyncStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // The UPDATE writes `id` back to itself and also matches on it, which is why the id is
        // bound twice.
        return "UPDATE `sync_state` SET `id` = ?,`last_ack_seq` = ?,`session_id` = ?,`resume_url` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final SyncStateEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLastAckSeq());
        if (entity.getSessionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSessionId());
        }
        if (entity.getResumeGatewayUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getResumeGatewayUrl());
        }
        statement.bindLong(5, entity.getUpdatedAt());
        // The sixth parameter is the WHERE key; if no row has this id, the update changes nothing.
        statement.bindLong(6, entity.getId());
      }
    });
    this.__preparedStmtOfUpdateSession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sync_state SET session_id = ?, resume_url = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAdvanceLastAckSeq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // MAX keeps `last_ack_seq` from moving backwards. With 40 stored, seq 35 leaves 40 and seq
        // 42 stores 42. `updated_at` is written either way.
        final String _query = "UPDATE sync_state SET last_ack_seq = MAX(last_ack_seq, ?), updated_at = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object get(final int id, final Continuation<? super SyncStateEntity> $completion) {
    final String _sql = "SELECT * FROM sync_state WHERE id = ?";
    // The acquired query is released in the `finally` below after this single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncStateEntity>() {
      @Override
      public SyncStateEntity call() throws Exception {
        // Column indexes are looked up by name, so the column order of `SELECT *` does not matter;
        // a missing column throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLastAckSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "last_ack_seq");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfResumeGatewayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_url");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final SyncStateEntity _result;
          // Only the first row is read; with no matching row the result is null rather than an
          // exception.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final long _tmpLastAckSeq;
            _tmpLastAckSeq = _cursor.getLong(_cursorIndexOfLastAckSeq);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpResumeGatewayUrl;
            if (_cursor.isNull(_cursorIndexOfResumeGatewayUrl)) {
              _tmpResumeGatewayUrl = null;
            } else {
              _tmpResumeGatewayUrl = _cursor.getString(_cursorIndexOfResumeGatewayUrl);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new SyncStateEntity(_tmpId,_tmpLastAckSeq,_tmpSessionId,_tmpResumeGatewayUrl,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing here is safe because this query runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<SyncStateEntity> observe(final int id) {
    final String _sql = "SELECT * FROM sync_state WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The flow re-runs `call` with the same bound query each time Room reports that `sync_state`
    // changed, so it emits a fresh row or null after every write to that table.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sync_state"}, new Callable<SyncStateEntity>() {
      @Override
      public SyncStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLastAckSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "last_ack_seq");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfResumeGatewayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "resume_url");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final SyncStateEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final long _tmpLastAckSeq;
            _tmpLastAckSeq = _cursor.getLong(_cursorIndexOfLastAckSeq);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpResumeGatewayUrl;
            if (_cursor.isNull(_cursorIndexOfResumeGatewayUrl)) {
              _tmpResumeGatewayUrl = null;
            } else {
              _tmpResumeGatewayUrl = _cursor.getString(_cursorIndexOfResumeGatewayUrl);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new SyncStateEntity(_tmpId,_tmpLastAckSeq,_tmpSessionId,_tmpResumeGatewayUrl,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the query stays alive for later re-runs of the
          // flow.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query is released only when this callable is finalized, because the flow may
        // still re-run it until then.
        _statement.release();
      }
    });
  }

  @Override
  public Object upsert(final SyncStateEntity state, final Continuation<? super Unit> $completion) {
    // Passing true runs the write off the calling coroutine in Room's transaction context; the
    // explicit transaction below makes the insert-or-update pair atomic.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfSyncStateEntity.upsert(state);
          // Without this mark, `endTransaction` rolls back the upsert.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateSession(final String sessionId, final String resumeUrl, final long updatedAt, final int id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Parameters are bound before the transaction opens; an exception here still reaches the
        // outer `finally`, which releases the statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSession.acquire();
        int _argIndex = 1;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, sessionId);
        }
        _argIndex = 2;
        if (resumeUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, resumeUrl);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so a missing row gives no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The statement is released even if the update or the commit throws, so the next call
          // can acquire it.
          __preparedStmtOfUpdateSession.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object advanceLastAckSeq(final long seq, final long updatedAt, final int id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfAdvanceLastAckSeq.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The MAX comparison happens inside SQLite in this one statement, so two callers
            // cannot interleave a read and a write between them.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAdvanceLastAckSeq.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    // An empty list means Room has no converter instances to supply for this DAO.
    return Collections.emptyList();
  }
}
