/*
 * Stores and reads translated versions of chat messages in the message_translations table through
 * Room. Writes go through upsert and deleteAllForMessage. Upsert inserts a row or, on a uniqueness
 * conflict, updates the row with the same message_id and target_lang. deleteAllForMessage clears
 * every language of one message. Both writes run inside a transaction on Room's write path. Reads
 * either run once as suspend calls (getForMessages) or as Flows that re-run their query each time
 * Room reports a write to the table. Every query maps the same five columns, with created_at read
 * into and written from the entity's updatedAt value.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.selnenor.chat.core.database.entity.MessageTranslationEntity;

/**
 * Room implementation of [MessageTranslationDao] over `message_translations`.
 */
@SuppressWarnings("unchecked")
public final class MessageTranslationDao_Impl implements MessageTranslationDao {
  /**
   * Database that every statement and transaction in this DAO runs against; it is also the source
   * of the table-change notifications that re-run the Flow queries.
   */
  private final RoomDatabase __db;

  /**
   * Insert-then-update pair used by upsert: Room runs the insert first and falls back to the
   * update statement when the insert fails with a uniqueness conflict, so a caller never checks
   * whether a row already exists.
   */
  private final EntityUpsertionAdapter<MessageTranslationEntity> __upsertionAdapterOfMessageTranslationEntity;

  /**
   * One compiled DELETE reused across calls; each acquire must be matched by a release so the
   * statement can be handed to the next caller.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForMessage;

  public MessageTranslationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter binds five values in the column order of its SQL; changing the column
    // list means changing the bind indices to match.
    this.__upsertionAdapterOfMessageTranslationEntity = new EntityUpsertionAdapter<MessageTranslationEntity>(new EntityInsertionAdapter<MessageTranslationEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT INTO `message_translations` (`message_id`,`target_lang`,`text`,`source_lang`,`created_at`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final MessageTranslationEntity entity) {
        // Null strings are bound as SQL NULL because bindString does not take null; whether the
        // table then accepts the row depends on its schema.
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMessageId());
        }
        if (entity.getTargetLang() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTargetLang());
        }
        if (entity.getTranslatedText() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTranslatedText());
        }
        if (entity.getSourceLang() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSourceLang());
        }
        // The entity's updatedAt value is written into the created_at column; every read below
        // maps created_at back to updatedAt, so the two directions agree.
        statement.bindLong(5, entity.getUpdatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<MessageTranslationEntity>(__db) {
      // Update half of the upsert: all five columns are rewritten, and the WHERE clause selects
      // the existing row by message_id and target_lang.
      @Override
      protected String createQuery() {
        return "UPDATE `message_translations` SET `message_id` = ?,`target_lang` = ?,`text` = ?,`source_lang` = ?,`created_at` = ? WHERE `message_id` = ? AND `target_lang` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final MessageTranslationEntity entity) {
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMessageId());
        }
        if (entity.getTargetLang() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTargetLang());
        }
        if (entity.getTranslatedText() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTranslatedText());
        }
        if (entity.getSourceLang() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSourceLang());
        }
        statement.bindLong(5, entity.getUpdatedAt());
        // Slots 6 and 7 repeat the key for the WHERE clause; because the key columns are also set
        // to these same values, an update never moves a row to another key.
        if (entity.getMessageId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMessageId());
        }
        if (entity.getTargetLang() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTargetLang());
        }
      }
    });
    // Statement behind deleteAllForMessage; it matches on message_id alone, so every target
    // language of that message is removed together.
    this.__preparedStmtOfDeleteAllForMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM message_translations WHERE message_id = ?";
        return _query;
      }
    };
  }

  /**
   * Loads the translations into one language for a batch of message ids in a single query. The SQL
   * is built per call because the IN list needs one placeholder per id: for three ids it reads IN
   * (?,?,?) AND target_lang = ?, with the ids in slots 1 to 3 and targetLang in slot 4. An empty
   * list adds no id placeholders and puts targetLang in slot 1. Ids without a translation yield no
   * row, so the result can be shorter than the input and has no defined order.
   */
  @Override
  public Object getForMessages(final List<String> messageIds, final String targetLang, final Continuation<? super List<MessageTranslationEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM message_translations WHERE message_id IN (");
    final int _inputSize = messageIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND target_lang = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : messageIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Points at the slot after the last id, which is slot 1 when the list is empty.
    _argIndex = 1 + _inputSize;
    if (targetLang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetLang);
    }
    // The signal lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageTranslationEntity>>() {
      @Override
      public List<MessageTranslationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfTargetLang = CursorUtil.getColumnIndexOrThrow(_cursor, "target_lang");
          final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "source_lang");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // Presized to the row count; each row becomes one entity, with NULL text columns read as
          // null and created_at read as a long.
          final List<MessageTranslationEntity> _result = new ArrayList<MessageTranslationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageTranslationEntity _item;
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final String _tmpTargetLang;
            if (_cursor.isNull(_cursorIndexOfTargetLang)) {
              _tmpTargetLang = null;
            } else {
              _tmpTargetLang = _cursor.getString(_cursorIndexOfTargetLang);
            }
            final String _tmpTranslatedText;
            if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
              _tmpTranslatedText = null;
            } else {
              _tmpTranslatedText = _cursor.getString(_cursorIndexOfTranslatedText);
            }
            final String _tmpSourceLang;
            if (_cursor.isNull(_cursorIndexOfSourceLang)) {
              _tmpSourceLang = null;
            } else {
              _tmpSourceLang = _cursor.getString(_cursorIndexOfSourceLang);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new MessageTranslationEntity(_tmpMessageId,_tmpTargetLang,_tmpTranslatedText,_tmpSourceLang,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // This statement belongs to this single call, so it goes back to Room's pool as soon as
          // the cursor is closed.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Watches one message's translation into one language. The arguments are bound once, and the
   * Callable re-runs the same statement each time Room reports a write to message_translations,
   * including writes about other messages, so collectors can receive repeated equal values. Emits
   * null while no matching row exists.
   */
  @Override
  public Flow<MessageTranslationEntity> observeForMessage(final String messageId, final String targetLang) {
    final String _sql = "SELECT * FROM message_translations WHERE message_id = ? AND target_lang = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    _argIndex = 2;
    if (targetLang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetLang);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"message_translations"}, new Callable<MessageTranslationEntity>() {
      @Override
      public MessageTranslationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfTargetLang = CursorUtil.getColumnIndexOrThrow(_cursor, "target_lang");
          final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "source_lang");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final MessageTranslationEntity _result;
          // Only the first row is read; any further matches are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final String _tmpTargetLang;
            if (_cursor.isNull(_cursorIndexOfTargetLang)) {
              _tmpTargetLang = null;
            } else {
              _tmpTargetLang = _cursor.getString(_cursorIndexOfTargetLang);
            }
            final String _tmpTranslatedText;
            if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
              _tmpTranslatedText = null;
            } else {
              _tmpTranslatedText = _cursor.getString(_cursorIndexOfTranslatedText);
            }
            final String _tmpSourceLang;
            if (_cursor.isNull(_cursorIndexOfSourceLang)) {
              _tmpSourceLang = null;
            } else {
              _tmpSourceLang = _cursor.getString(_cursorIndexOfSourceLang);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new MessageTranslationEntity(_tmpMessageId,_tmpTargetLang,_tmpTranslatedText,_tmpSourceLang,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is kept for the whole life of the Flow, since every re-query reuses it
      // without rebinding; it returns to the pool only when this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Runs the insert-or-update adapter inside its own transaction, so a failure anywhere in the
   * insert or the fallback update rolls back and leaves no partial write; true selects Room's
   * write path.
   */
  @Override
  public Object upsert(final MessageTranslationEntity translation, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfMessageTranslationEntity.upsert(translation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Emits every translation into targetLang as a list, an empty list when there are none, and
   * re-queries on each write to the table.
   */
  @Override
  public Flow<List<MessageTranslationEntity>> observeAllByTarget(final String targetLang) {
    final String _sql = "SELECT * FROM message_translations WHERE target_lang = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (targetLang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetLang);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"message_translations"}, new Callable<List<MessageTranslationEntity>>() {
      @Override
      public List<MessageTranslationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfTargetLang = CursorUtil.getColumnIndexOrThrow(_cursor, "target_lang");
          final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "source_lang");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<MessageTranslationEntity> _result = new ArrayList<MessageTranslationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageTranslationEntity _item;
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final String _tmpTargetLang;
            if (_cursor.isNull(_cursorIndexOfTargetLang)) {
              _tmpTargetLang = null;
            } else {
              _tmpTargetLang = _cursor.getString(_cursorIndexOfTargetLang);
            }
            final String _tmpTranslatedText;
            if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
              _tmpTranslatedText = null;
            } else {
              _tmpTranslatedText = _cursor.getString(_cursorIndexOfTranslatedText);
            }
            final String _tmpSourceLang;
            if (_cursor.isNull(_cursorIndexOfSourceLang)) {
              _tmpSourceLang = null;
            } else {
              _tmpSourceLang = _cursor.getString(_cursorIndexOfSourceLang);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new MessageTranslationEntity(_tmpMessageId,_tmpTargetLang,_tmpTranslatedText,_tmpSourceLang,_tmpUpdatedAt);
            _result.add(_item);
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
   * Binds messageId before opening the transaction, then deletes every translation row of that
   * message. A null id binds NULL, and message_id = NULL matches no row, so nothing is deleted.
   */
  @Override
  public Object deleteAllForMessage(final String messageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForMessage.acquire();
        int _argIndex = 1;
        if (messageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, messageId);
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
          // Released in the outer finally so the shared statement is returned even when the delete
          // throws.
          __preparedStmtOfDeleteAllForMessage.release(_stmt);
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
