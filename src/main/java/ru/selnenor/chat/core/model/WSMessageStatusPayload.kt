/*
 * Pairs one status string with a list of message ids in a room; the actor user id is optional.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSMessageStatusPayload(
    @SerializedName("room_id") val roomId: String,
    @SerializedName("message_ids") val messageIds: List<String> = emptyList(),
    val status: String,
    @SerializedName("actor_user_id") val actorUserId: String? = null
)
