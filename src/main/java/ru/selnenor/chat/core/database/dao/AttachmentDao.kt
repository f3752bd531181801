/*
 * Room queries for attachment rows tied to a message by message_row_id, with one-shot, observable
 * and write forms.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.AttachmentEntity

@Dao
interface AttachmentDao {

    /**
     * Ordering by id gives a stable order for the list.
     */
    @Query("SELECT * FROM attachment WHERE message_row_id = :messageRowId ORDER BY id ASC")
    suspend fun getByMessageRowId(messageRowId: Long): List<AttachmentEntity>

    /**
     * Re-emits the whole list whenever Room sees the attachment table change.
     */
    @Query("SELECT * FROM attachment WHERE message_row_id = :messageRowId ORDER BY id ASC")
    fun observeByMessageRowId(messageRowId: Long): Flow<List<AttachmentEntity>>

    /**
     * REPLACE replaces any row that conflicts on a key. The returned row ids follow the input
     * order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(attachments: List<AttachmentEntity>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(attachment: AttachmentEntity): Long

    @Update
    suspend fun update(attachment: AttachmentEntity)

    @Query("DELETE FROM attachment WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM attachment WHERE message_row_id = :messageRowId")
    suspend fun deleteByMessageRowId(messageRowId: Long)

    /**
     * Changes only local_path. An unknown id updates nothing and raises no error.
     */
    @Query("UPDATE attachment SET local_path = :localPath WHERE id = :id")
    suspend fun setLocalPath(id: Long, localPath: String)
}
