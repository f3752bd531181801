package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

// A checklist attached to one message; its items are checked individually.
data class Checklist(
    val id: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("room_id") val roomId: String,
    val title: String,
    val items: List<ChecklistItem>? = null,
) {
    /**
     * A null items list counts as empty, so both counts are 0 instead of failing.
     */
    val itemsOrEmpty: List<ChecklistItem> get() = items ?: emptyList()
    /**
     * Example: three items with two checked give checkedCount 2 and totalCount 3.
     */
    val checkedCount: Int get() = itemsOrEmpty.count { it.checked }
    val totalCount: Int get() = itemsOrEmpty.size
}
