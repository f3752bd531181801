/*
 * Gson maps room_id, message_ids and delete_for_all from the reply into these three fields.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class DeleteMessagesResponse(
    @SerializedName("room_id")
    val roomId: String,
    @SerializedName("message_ids")
    val messageIds: List<String>,
    @SerializedName("delete_for_all")
    val deleteForAll: Boolean,
)
