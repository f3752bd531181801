/*
 * Gson maps this room chat message to snake_case keys; both media fields may be null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSChatMessage(
    @SerializedName("room_id") val roomId: String,
    val content: String,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null
)
