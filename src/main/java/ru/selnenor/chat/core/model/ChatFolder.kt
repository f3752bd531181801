/*
 * Holds one chat folder mapped by Gson from snake_case JSON keys; when the constructor omits them,
 * the optional order, list and timestamp fields default to zero, empty lists or null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class ChatFolder(
    val id: String,
    @SerializedName("user_id") val userId: String,
    val name: String,
    val emoji: String? = null,
    @SerializedName("order_index") val orderIndex: Int = 0,
    @SerializedName("include_chat_ids") val includeChatIds: List<String> = emptyList(),
    @SerializedName("include_types") val includeTypes: List<String> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
