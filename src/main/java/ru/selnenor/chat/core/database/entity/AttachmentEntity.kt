/*
 * Room row for a message attachment, tied to its parent message by rowId with cascade delete. Its
 * value equality compares the byte-array fields by content instead of by reference.
 */
package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a message row removes its attachments, and the index on messageRowId lets that cascade
 * find the child rows without a full table scan.
 */
@Entity(
    tableName = "attachments",
    foreignKeys = [
        ForeignKey(
            entity = MessageEntity::class,
            parentColumns = ["rowId"],
            childColumns = ["messageRowId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("messageRowId")],
)
/**
 * An id of 0 lets Room assign the key on insert. A data class's generated equals and hashCode
 * would compare ByteArray fields by identity, so both are overridden.
 */
data class AttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val messageRowId: Long,
    val remoteUrl: String? = null,
    val localPath: String? = null,
    val mime: String,
    val mediaType: String,
    val fileName: String? = null,
    val size: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Int? = null,
    val blurHash: String? = null,
    val thumbUrl: String? = null,
    val aesKey: ByteArray? = null,
    val hmac: ByteArray? = null,
    val waveform: ByteArray? = null,
    val voiceTranscript: String? = null,
    val isRound: Boolean = false,
) {
    // Byte arrays are compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttachmentEntity) return false
        // Two unsaved rows both carry id 0, so they can still be equal when every other field
        // matches.
        if (id != other.id) return false
        if (messageRowId != other.messageRowId) return false
        if (remoteUrl != other.remoteUrl) return false
        if (localPath != other.localPath) return false
        if (mime != other.mime) return false
        if (mediaType != other.mediaType) return false
        if (fileName != other.fileName) return false
        if (size != other.size) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (durationMs != other.durationMs) return false
        if (blurHash != other.blurHash) return false
        if (thumbUrl != other.thumbUrl) return false
        // Nullable arrays need three cases: both null are equal, exactly one null is unequal, and
        // both present are compared with contentEquals.
        if (aesKey != null) {
            if (other.aesKey == null) return false
            if (!aesKey.contentEquals(other.aesKey)) return false
        } else if (other.aesKey != null) return false
        if (hmac != null) {
            if (other.hmac == null) return false
            if (!hmac.contentEquals(other.hmac)) return false
        } else if (other.hmac != null) return false
        if (waveform != null) {
            if (other.waveform == null) return false
            if (!waveform.contentEquals(other.waveform)) return false
        } else if (other.waveform != null) return false
        if (voiceTranscript != other.voiceTranscript) return false
        return isRound == other.isRound
    }

    /**
     * Chains the same fields that equals checks, multiplying by 31 at each step, with 0 for nulls
     * and contentHashCode for arrays, so equal instances always hash equally.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + messageRowId.hashCode()
        result = 31 * result + (remoteUrl?.hashCode() ?: 0)
        result = 31 * result + (localPath?.hashCode() ?: 0)
        result = 31 * result + mime.hashCode()
        result = 31 * result + mediaType.hashCode()
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        // Nullable Int fields add their own value directly: a width of 1080 adds 1080 to 31 times
        // the running result.
        result = 31 * result + (width ?: 0)
        result = 31 * result + (height ?: 0)
        result = 31 * result + (durationMs ?: 0)
        result = 31 * result + (blurHash?.hashCode() ?: 0)
        result = 31 * result + (thumbUrl?.hashCode() ?: 0)
        result = 31 * result + (aesKey?.contentHashCode() ?: 0)
        result = 31 * result + (hmac?.contentHashCode() ?: 0)
        result = 31 * result + (waveform?.contentHashCode() ?: 0)
        result = 31 * result + (voiceTranscript?.hashCode() ?: 0)
        result = 31 * result + isRound.hashCode()
        return result
    }
}
