package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Pinned message in a room. */
data class PinnedMessage(
    @SerializedName("message_id") val messageId: String,
    @SerializedName("room_id") val roomId: String,
    @SerializedName("pinned_by") val pinnedBy: String,
    @SerializedName("pinned_by_name") val pinnedByName: String? = null,
    @SerializedName("pinned_at") val pinnedAt: String,
    val preview: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
)
