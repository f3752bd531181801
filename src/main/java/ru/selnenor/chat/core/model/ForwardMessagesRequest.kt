/*
 * Request body naming the messages to forward and the target rooms, with Gson writing them under
 * snake_case keys.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class ForwardMessagesRequest(
    @SerializedName("message_ids") val messageIds: List<String>,
    @SerializedName("target_room_ids") val targetRoomIds: List<String>,
)
