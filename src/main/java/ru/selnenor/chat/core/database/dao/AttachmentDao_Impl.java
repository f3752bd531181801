/*
 * Maps attachment records to and from the `attachments` table, and runs every read and write
 * through Room's coroutine helpers off the caller's thread. The constructor builds one insert
 * adapter, one update adapter and three shared single-statement writers against the same database,
 * and later calls reuse them. Reads bind a message row id to a pooled query, walk the cursor
 * column by column and build one entity per row. The observing read returns a Flow that runs the
 * same query again each time the table changes. Each write runs inside its own transaction and
 * returns its result only after that transaction commits.
 */
package ru.selnenor.chat.core.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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

import ru.selnenor.chat.core.database.entity.AttachmentEntity;

/**
 * Room implementation of [AttachmentDao] over the `attachments` table.
 */
@SuppressWarnings("unchecked")
public final class AttachmentDao_Impl implements AttachmentDao {
  /**
   * The database that every adapter and statement is bound to. Each write method begins and ends
   * its own transaction on it, so calls from this class never share an open transaction.
   */
  private final RoomDatabase __db;

  /**
   * Used by both insert and insertAll, so a change to its column list or bind order affects both
   * methods.
   */
  private final EntityInsertionAdapter<AttachmentEntity> __insertionAdapterOfAttachmentEntity;

  /**
   * Used only by update. It finds the target row by the entity's id, so the entity must carry the
   * id of a stored row.
   */
  private final EntityDeletionOrUpdateAdapter<AttachmentEntity> __updateAdapterOfAttachmentEntity;

  /**
   * Holds one compiled DELETE statement. Each call acquires it and must release it, because a
   * concurrent caller may otherwise get a separate copy.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Reused in the same way by deleteByMessageRowId, which removes all attachments of one message
   * in a single statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMessageRowId;

  /**
   * The narrow path update used by setLocalPath. It changes one column without reading or
   * rewriting the rest of the row.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetLocalPath;

  /**
   * Only builds the adapter and statement objects. No SQL runs here, and each statement text is
   * first asked for when its object is used.
   */
  public AttachmentDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttachmentEntity = new EntityInsertionAdapter<AttachmentEntity>(__db) {
      @Override
      protected String createQuery() {
        // The first placeholder goes through nullif, so an entity whose id is 0 is inserted with a
        // NULL id and the database picks the key. Any other id, for example 42, is written as
        // given, and under OR REPLACE it overwrites a row that already has id 42 instead of
        // failing.
        return "INSERT OR REPLACE INTO `attachments` (`id`,`message_row_id`,`remote_url`,`local_path`,`mime`,`media_type`,`file_name`,`size`,`width`,`height`,`duration_ms`,`blur_hash`,`thumb_url`,`aes_key`,`hmac`,`waveform`,`voice_transcript`,`is_round`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AttachmentEntity entity) {
        // Placeholder positions 1 to 18 follow the column list in the SQL above. If a column is
        // reordered or added in one place but not the other, values silently land in the wrong
        // columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getMessageRowId());
        // Every nullable field follows this pattern: a Java null binds SQL NULL and any other
        // value binds the matching type. A read later turns that NULL back into null.
        if (entity.getRemoteUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRemoteUrl());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLocalPath());
        }
        if (entity.getMime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMime());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMediaType());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFileName());
        }
        // The size is a primitive, so it is always bound and is never NULL.
        statement.bindLong(8, entity.getSize());
        if (entity.getWidth() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getHeight());
        }
        if (entity.getDurationMs() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDurationMs());
        }
        if (entity.getBlurHash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBlurHash());
        }
        if (entity.getThumbUrl() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getThumbUrl());
        }
        // The key, the hmac and the waveform are byte arrays and go in as blobs. The read paths
        // below get them back with getBlob.
        if (entity.getAesKey() == null) {
          statement.bindNull(14);
        } else {
          statement.bindBlob(14, entity.getAesKey());
        }
        if (entity.getHmac() == null) {
          statement.bindNull(15);
        } else {
          statement.bindBlob(15, entity.getHmac());
        }
        if (entity.getWaveform() == null) {
          statement.bindNull(16);
        } else {
          statement.bindBlob(16, entity.getWaveform());
        }
        if (entity.getVoiceTranscript() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getVoiceTranscript());
        }
        // The flag is stored as an integer: true becomes 1 and false becomes 0.
        final int _tmp = entity.isRound() ? 1 : 0;
        statement.bindLong(18, _tmp);
      }
    };
    this.__updateAdapterOfAttachmentEntity = new EntityDeletionOrUpdateAdapter<AttachmentEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint failure abort this statement, and the surrounding
        // transaction in update is then not committed. If no row has the matched id, nothing
        // changes and no error is raised.
        return "UPDATE OR ABORT `attachments` SET `id` = ?,`message_row_id` = ?,`remote_url` = ?,`local_path` = ?,`mime` = ?,`media_type` = ?,`file_name` = ?,`size` = ?,`width` = ?,`height` = ?,`duration_ms` = ?,`blur_hash` = ?,`thumb_url` = ?,`aes_key` = ?,`hmac` = ?,`waveform` = ?,`voice_transcript` = ?,`is_round` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AttachmentEntity entity) {
        // Positions 1 to 18 match the insert binding exactly, so a column change must be made in
        // both bind methods.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getMessageRowId());
        if (entity.getRemoteUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRemoteUrl());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLocalPath());
        }
        if (entity.getMime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMime());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMediaType());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFileName());
        }
        statement.bindLong(8, entity.getSize());
        if (entity.getWidth() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getHeight());
        }
        if (entity.getDurationMs() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDurationMs());
        }
        if (entity.getBlurHash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBlurHash());
        }
        if (entity.getThumbUrl() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getThumbUrl());
        }
        if (entity.getAesKey() == null) {
          statement.bindNull(14);
        } else {
          statement.bindBlob(14, entity.getAesKey());
        }
        if (entity.getHmac() == null) {
          statement.bindNull(15);
        } else {
          statement.bindBlob(15, entity.getHmac());
        }
        if (entity.getWaveform() == null) {
          statement.bindNull(16);
        } else {
          statement.bindBlob(16, entity.getWaveform());
        }
        if (entity.getVoiceTranscript() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getVoiceTranscript());
        }
        final int _tmp = entity.isRound() ? 1 : 0;
        statement.bindLong(18, _tmp);
        // Position 19 feeds the WHERE clause with the same id that position 1 writes back. The row
        // is matched by its current id, and its key stays the same.
        statement.bindLong(19, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches at most one row by id. An id that is not stored deletes nothing.
        final String _query = "DELETE FROM attachments WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMessageRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every attachment that points at the given message row, whether that is zero rows
        // or many.
        final String _query = "DELETE FROM attachments WHERE message_row_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetLocalPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null path binds NULL here and clears the stored path.
        final String _query = "UPDATE attachments SET local_path = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns all attachments of one message, sorted by id, as a one-shot suspend read. An unknown
   * message row id gives an empty list.
   */
  @Override
  public Object getByMessageRowId(final long messageRowId, final Continuation<? super List<AttachmentEntity>> $completion) {
    // The order is by id, not by insert time. For example, stored ids 5, 2 and 9 come back as 2,
    // 5, 9.
    final String _sql = "SELECT * FROM attachments WHERE message_row_id = ? ORDER BY id ASC";
    // Takes a query object from Room's pool sized for one argument. It is handed back in the
    // finally block below once the single read is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageRowId);
    // The signal lets a cancelled coroutine interrupt the running query instead of letting it
    // finish unseen.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read does not open a transaction. It runs on Room's query executor, and the
    // coroutine resumes with the list.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AttachmentEntity>>() {
      @Override
      public List<AttachmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. If any named column is
          // missing from SELECT *, the read throws before any row is built.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_row_id");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_url");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "local_path");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfBlurHash = CursorUtil.getColumnIndexOrThrow(_cursor, "blur_hash");
          final int _cursorIndexOfThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb_url");
          final int _cursorIndexOfAesKey = CursorUtil.getColumnIndexOrThrow(_cursor, "aes_key");
          final int _cursorIndexOfHmac = CursorUtil.getColumnIndexOrThrow(_cursor, "hmac");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfVoiceTranscript = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_transcript");
          final int _cursorIndexOfIsRound = CursorUtil.getColumnIndexOrThrow(_cursor, "is_round");
          // The list is presized to the row count, so adding rows never grows it.
          final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so an empty cursor skips the loop and returns
          // an empty list.
          while (_cursor.moveToNext()) {
            final AttachmentEntity _item;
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
            // The size is read as a long to match the long it was bound with, so large sizes are
            // not truncated.
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              // Width, height and duration come back as int values boxed into Integer, so they fit
              // only if the stored values stay within int range.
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
            // Any nonzero integer counts as true, not only the 1 that the insert path writes.
            _tmp = _cursor.getInt(_cursorIndexOfIsRound);
            _tmpIsRound = _tmp != 0;
            // The constructor arguments follow the same column order as the bind methods. The id
            // comes first and the flag last.
            _item = new AttachmentEntity(_tmpId,_tmpMessageRowId,_tmpRemoteUrl,_tmpLocalPath,_tmpMime,_tmpMediaType,_tmpFileName,_tmpSize,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpBlurHash,_tmpThumbUrl,_tmpAesKey,_tmpHmac,_tmpWaveform,_tmpVoiceTranscript,_tmpIsRound);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes before the query object goes back to the pool, and this happens even
          // when reading a row throws. After release, the statement must not be bound or run
          // again.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Like getByMessageRowId, but as a Flow that emits a fresh sorted list every time the
   * attachments table changes.
   */
  @Override
  public Flow<List<AttachmentEntity>> observeByMessageRowId(final long messageRowId) {
    final String _sql = "SELECT * FROM attachments WHERE message_row_id = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageRowId);
    // The table array decides which writes trigger a new emission. Any insert, update or delete on
    // attachments re-runs the query, even one that changes another message's rows.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"attachments"}, new Callable<List<AttachmentEntity>>() {
      @Override
      public List<AttachmentEntity> call() throws Exception {
        // This runs once per emission, reusing the same bound query object each time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_row_id");
          final int _cursorIndexOfRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_url");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "local_path");
          final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfBlurHash = CursorUtil.getColumnIndexOrThrow(_cursor, "blur_hash");
          final int _cursorIndexOfThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb_url");
          final int _cursorIndexOfAesKey = CursorUtil.getColumnIndexOrThrow(_cursor, "aes_key");
          final int _cursorIndexOfHmac = CursorUtil.getColumnIndexOrThrow(_cursor, "hmac");
          final int _cursorIndexOfWaveform = CursorUtil.getColumnIndexOrThrow(_cursor, "waveform");
          final int _cursorIndexOfVoiceTranscript = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_transcript");
          final int _cursorIndexOfIsRound = CursorUtil.getColumnIndexOrThrow(_cursor, "is_round");
          final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AttachmentEntity _item;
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
            _tmpIsRound = _tmp != 0;
            _item = new AttachmentEntity(_tmpId,_tmpMessageRowId,_tmpRemoteUrl,_tmpLocalPath,_tmpMime,_tmpMediaType,_tmpFileName,_tmpSize,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpBlurHash,_tmpThumbUrl,_tmpAesKey,_tmpHmac,_tmpWaveform,_tmpVoiceTranscript,_tmpIsRound);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The query is kept alive here because the Flow may
          // run it again on the next table change.
          _cursor.close();
        }
      }

      // The query object goes back to the pool only when this callable is garbage-collected,
      // because no single run knows it is the last.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Inserts the whole list in one transaction, so a failure partway through rolls back the rows
   * already written.
   */
  @Override
  public Object insertAll(final List<AttachmentEntity> attachments, final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        // The adapter calls sit between begin and end. Only setTransactionSuccessful before
        // endTransaction commits, and an exception skips it and rolls back.
        __db.beginTransaction();
        try {
          // The returned ids follow the order of the input list. An empty input list returns an
          // empty list.
          final List<Long> _result = __insertionAdapterOfAttachmentEntity.insertAndReturnIdsList(attachments);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts or replaces one attachment and returns its row id. With a 0 id, that is the key the
   * database assigned.
   */
  @Override
  public Object insert(final AttachmentEntity attachment, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The id is taken inside the transaction, but the caller receives it only after the
          // commit in endTransaction.
          final Long _result = __insertionAdapterOfAttachmentEntity.insertAndReturnId(attachment);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Rewrites every column of the row whose id equals the entity's id. There is no return value, so
   * a missing row is not reported.
   */
  @Override
  public Object update(final AttachmentEntity attachment, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE, adding the number of rows it changed to
          // the counter.
          _total += __updateAdapterOfAttachmentEntity.handle(attachment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes a single attachment by id inside its own transaction.
   */
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquire hands out the shared compiled statement. The outer finally below gives it back
        // whether or not the delete succeeds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The argument is bound before the transaction opens, which is fine because binding does
        // not touch the database file.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is not passed on, so deleting an id that is not stored
            // completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outer finally returns the statement even when beginTransaction or the
          // delete throws, so the next caller can reuse it.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Deletes all attachments of one message in a single statement and transaction.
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
          // The statement is returned here just as in deleteById.
          __preparedStmtOfDeleteByMessageRowId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Updates only local_path for one attachment. A null path clears the column, and the Flow from
   * observeByMessageRowId emits again after the commit.
   */
  @Override
  public Object setLocalPath(final long id, final String localPath, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetLocalPath.acquire();
        int _argIndex = 1;
        // The path goes to position 1 and the id to position 2, matching the order of the
        // placeholders in the UPDATE text.
        if (localPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, localPath);
        }
        _argIndex = 2;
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
          __preparedStmtOfSetLocalPath.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    // An empty list tells Room to supply no converter instances for this class.
    return Collections.emptyList();
  }
}
