/*
 * Stores and reads string preferences in the `user_prefs` table through Room suspend calls. Every
 * write goes through one upsertion adapter, built in the constructor, that pairs an INSERT with an
 * UPDATE keyed on `key`. upsert and upsertAll each wrap that adapter in a transaction on Room's
 * write path. get runs a one-column lookup on the read path and yields the value or null.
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
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import ru.selnenor.chat.core.database.entity.UserPrefEntity;

/**
 * Room implementation of [UserPrefDao] over the `user_prefs` key-value table.
 */
@SuppressWarnings("unchecked")
public final class UserPrefDao_Impl implements UserPrefDao {
  private final RoomDatabase __db;

  private final EntityUpsertionAdapter<UserPrefEntity> __upsertionAdapterOfUserPrefEntity;

  public UserPrefDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Room's upsertion adapter runs the insert first. When the insert fails on the key constraint,
    // it runs the update with the same entity, so writing an existing key replaces its value
    // instead of throwing.
    this.__upsertionAdapterOfUserPrefEntity = new EntityUpsertionAdapter<UserPrefEntity>(new EntityInsertionAdapter<UserPrefEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT INTO `user_prefs` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final UserPrefEntity entity) {
        if (entity.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getValue());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<UserPrefEntity>(__db) {
      @Override
      protected String createQuery() {
        // The third placeholder is the key again, used in the WHERE clause, so only the value
        // changes. Example: with ("theme","dark") stored, upserting ("theme","light") binds
        // "theme", "light", "theme".
        return "UPDATE `user_prefs` SET `key` = ?,`value` = ? WHERE `key` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final UserPrefEntity entity) {
        if (entity.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getValue());
        }
        if (entity.getKey() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getKey());
        }
      }
    });
  }

  @Override
  public Object upsert(final UserPrefEntity pref, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the insert-then-update fallback one unit. If
        // setTransactionSuccessful is not reached before endTransaction, the write is rolled back.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfUserPrefEntity.upsert(pref);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<UserPrefEntity> prefs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list shares one transaction. If any entry throws, endTransaction runs
          // without success and none of the list is kept.
          __upsertionAdapterOfUserPrefEntity.upsert(prefs);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String key, final Continuation<? super String> $completion) {
    final String _sql = "SELECT `value` FROM user_prefs WHERE `key` = ?";
    // The statement is bound here, before the query runs. It is released in the finally below
    // after the cursor closes, so it must not be used once the callable has finished.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    // The signal lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // A missing key and a stored NULL both give null. Only the first row is read, and the
          // primary key allows at most one.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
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
   * No type converters are needed: every column maps to a String, a number, a flag or bytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
