/*
 * Carries a room id, a list of message ids and the acting user, mapped by Gson to snake_case JSON
 * keys.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSReactionViewPayload(
    @SerializedName("room_id") val roomId: String,
    @SerializedName("message_ids") val messageIds: List<String> = emptyList(),
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_name") val userName: String? = null,
)
