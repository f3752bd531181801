/*
 * Request body naming one checklist item by item_id, with its new checked state.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class ToggleChecklistItemRequest(
    @SerializedName("item_id") val itemId: String,
    val checked: Boolean,
)
