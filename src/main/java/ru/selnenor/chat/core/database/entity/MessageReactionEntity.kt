package ru.selnenor.chat.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One user's emoji reaction on a cached message. [serverId] is unique, so writing a reaction with
 * a stored id replaces that row. The row goes when its message row is deleted.
 */
@Entity(
    tableName = "message_reactions",
    foreignKeys = [
        ForeignKey(
            entity = MessageEntity::class,
            parentColumns = ["rowId"],
            childColumns = ["message_row_id"],
            onDelete = ForeignKey.CASCADE,
            deferred = true,
        ),
    ],
    indices = [
        Index(value = ["server_id"], unique = true),
        Index(value = ["message_row_id"]),
    ],
)
data class MessageReactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "server_id") val serverId: String,
    @ColumnInfo(name = "message_row_id") val messageRowId: Long,
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "user_name") val userName: String? = null,
    val emoji: String,
    @ColumnInfo(name = "created_at", defaultValue = "0") val createdAt: Long = 0L,
) {
    /**
     * A reaction made on this device or pushed over the socket, which has no server id yet. The
     * [clientId] takes the place of the server id, so the same key always lands on the same row.
     */
    @Ignore
    constructor(
        clientId: String,
        messageRowId: Long,
        userId: String,
        userName: String?,
        emoji: String,
        timestamp: Long,
    ) : this(
        serverId = clientId,
        messageRowId = messageRowId,
        userId = userId,
        userName = userName,
        emoji = emoji,
        createdAt = timestamp,
    )
}
