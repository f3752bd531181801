/*
 * Message ids to delete plus the delete_for_all flag, serialized by Gson in snake_case.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class DeleteMessagesRequest(
    @SerializedName("message_ids")
    val messageIds: List<String>,
    @SerializedName("delete_for_all")
    val deleteForAll: Boolean,
)
