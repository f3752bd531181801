package ru.selnenor.chat.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One queued write operation: its type, its JSON payload and its retry state. A new row starts
 * "pending" with no attempts and is due at once (nextRetryAt 0).
 */
@Entity(
    tableName = "outbox",
    indices = [
        Index(value = ["status", "next_retry_at"], name = "idx_outbox_ready"),
        Index(value = ["operation_type", "created_at"], name = "idx_outbox_type_order"),
    ],
)
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "operation_type") val operationType: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "created_at") val createdAtMs: Long,
    @ColumnInfo(defaultValue = "0") val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "next_retry_at", defaultValue = "0") val nextRetryAt: Long = 0,
    @ColumnInfo(defaultValue = "'pending'") val status: String = "pending",
)
