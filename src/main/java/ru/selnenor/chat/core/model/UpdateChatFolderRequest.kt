package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Все поля опциональны. */
data class UpdateChatFolderRequest(
    val name: String? = null,
    val emoji: String? = null,
    @SerializedName("order_index") val orderIndex: Int? = null,
    @SerializedName("include_chat_ids") val includeChatIds: List<String>? = null,
    @SerializedName("include_types") val includeTypes: List<String>? = null
)
