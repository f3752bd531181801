/*
 * Gson-mapped upload progress for a message being sent, matched to that message by client_id, with
 * optional room, sender and file details and byte counts (sentBytes of fileSize) plus a
 * whole-number percent.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Upload progress for a message that is being sent, identified by [clientId].
 */
data class UploadProgressEvent(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("room_id") val roomId: String? = null,
    @SerializedName("sender_id") val senderId: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("file_size") val fileSize: Long = 0,
    @SerializedName("sent_bytes") val sentBytes: Long = 0,
    @SerializedName("percent") val percent: Int = 0,
    /** in_progress | done | cancelled */
    @SerializedName("status") val status: String = STATUS_IN_PROGRESS,
) {
    /**
     * Wire values for status; a new event defaults to in_progress, and done or cancelled mark the
     * end of an upload.
     */
    companion object {
        const val STATUS_IN_PROGRESS = "in_progress"
        const val STATUS_DONE = "done"
        const val STATUS_CANCELLED = "cancelled"
    }
}
