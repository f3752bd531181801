package ru.selnenor.chat.core.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A message scheduled for later delivery, as the server returns it. Times are ISO-8601 strings;
 * the media fields follow [Message].
 */
data class ScheduledMessageDto(
    val id: String,
    @SerializedName("room_id") val roomId: String,
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    val content: String? = null,
    @SerializedName("reply_to_id") val replyToMessageId: String? = null,
    @SerializedName("reply_to") val replyTo: ReplyInfo? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("media_file_name") val mediaFileName: String? = null,
    @SerializedName("media_mime_type") val mediaMimeType: String? = null,
    @SerializedName("media_file_size") val mediaFileSize: Long = 0L,
    @SerializedName("media_width") val mediaWidth: Int? = null,
    @SerializedName("media_height") val mediaHeight: Int? = null,
    @SerializedName("media_blur_hash") val mediaBlurHash: String? = null,
    @SerializedName("media_thumb_url") val mediaThumbUrl: String? = null,
    val entities: JsonElement? = null,
    @SerializedName("scheduled_at") val scheduledAt: String,
    val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
