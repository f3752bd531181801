/*
 * Request body for creating a chat folder, serialized by Gson with snake_case list keys.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Only name is required; omitted fields become null or empty lists.
 */
data class CreateChatFolderRequest(
    val name: String,
    val emoji: String? = null,
    @SerializedName("include_chat_ids")
    val includeChatIds: List<String> = emptyList(),
    @SerializedName("include_types")
    val includeTypes: List<String> = emptyList(),
)
