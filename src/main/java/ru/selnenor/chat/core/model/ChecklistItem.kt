/*
 * One Checklist entry read through Gson; its checked flag feeds Checklist.checkedCount, and the
 * checker fields stay null and checkedAt 0 unless given.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class ChecklistItem(
    val id: String,
    val text: String,
    val checked: Boolean = false,
    @SerializedName("checked_by_id") val checkedById: String? = null,
    @SerializedName("checked_by_name") val checkedByName: String? = null,
    @SerializedName("checked_at") val checkedAt: Long = 0L,
)
