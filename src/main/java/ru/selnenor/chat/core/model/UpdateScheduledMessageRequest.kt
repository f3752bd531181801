package ru.selnenor.chat.core.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Edit a single scheduled message. Every field is optional.
 */
data class UpdateScheduledMessageRequest(
    val content: String? = null,
    val entities: JsonElement? = null,
    @SerializedName("scheduled_at") val scheduledAt: String? = null,
)
