/*
 * Room key-value store for user preferences: upserts replace values by key, and get returns null
 * for an absent key.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import ru.selnenor.chat.core.database.entity.UserPrefEntity

@Dao
interface UserPrefDao {

    @Upsert
    suspend fun upsert(pref: UserPrefEntity)

    @Upsert
    suspend fun upsertAll(prefs: List<UserPrefEntity>)

    @Query("SELECT value FROM user_prefs WHERE key = :key")
    suspend fun get(key: String): String?
}
