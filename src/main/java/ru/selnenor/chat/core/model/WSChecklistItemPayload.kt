/*
 * Carries one checklist item plus the checklist, message and room ids it belongs to.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSChecklistItemPayload(
    @SerializedName("checklist_id") val checklistId: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("room_id") val roomId: String,
    val item: ChecklistItem
)
