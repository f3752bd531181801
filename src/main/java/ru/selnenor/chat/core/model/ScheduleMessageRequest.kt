package ru.selnenor.chat.core.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Request body for scheduling a chat message to be delivered later.
 */
data class ScheduleMessageRequest(
    val content: String,
    @SerializedName("reply_to_id") val replyToId: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    val entities: JsonElement? = null,
    @SerializedName("scheduled_at") val scheduledAt: String
)
