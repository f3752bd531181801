/*
 * Room queries for chat folders ordered by order_index, plus two transactional methods that
 * replace the set or renumber it.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.ChatFolderEntity

@Dao
interface ChatFolderDao {

    @Query("SELECT * FROM chat_folder ORDER BY order_index ASC")
    fun observeAll(): Flow<List<ChatFolderEntity>>

    @Query("SELECT * FROM chat_folder ORDER BY order_index ASC")
    suspend fun getAll(): List<ChatFolderEntity>

    @Query("SELECT * FROM chat_folder WHERE id = :id")
    suspend fun getById(id: String): ChatFolderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(folder: ChatFolderEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(folders: List<ChatFolderEntity>)

    @Query("DELETE FROM chat_folder WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM chat_folder")
    suspend fun deleteAll()

    @Query("UPDATE chat_folder SET order_index = :orderIndex WHERE id = :id")
    suspend fun updateOrderIndex(id: String, orderIndex: Int)

    /**
     * The delete and insert commit as one transaction, so observers never see the empty list in
     * between. An empty input leaves no folders.
     */
    @Transaction
    suspend fun replaceAll(folders: List<ChatFolderEntity>) {
        deleteAll()
        upsertAll(folders)
    }

    /**
     * Each id gets its list position as order_index, so [b, a] gives b=0 and a=1. Folders not in
     * the list keep their old index, and unknown ids update nothing.
     */
    @Transaction
    suspend fun applyOrder(orderedIds: List<String>) {
        orderedIds.forEachIndexed { index, id -> updateOrderIndex(id, index) }
    }
}
