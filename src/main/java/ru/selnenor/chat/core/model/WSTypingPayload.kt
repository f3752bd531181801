/*
 * Tells which user in which room started or stopped typing, as set by isTyping, under snake_case
 * JSON keys.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSTypingPayload(
    @SerializedName("room_id") val roomId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("is_typing") val isTyping: Boolean,
)
