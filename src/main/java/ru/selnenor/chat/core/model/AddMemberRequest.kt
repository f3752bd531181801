package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Adds one user to a group room.
 */
data class AddMemberRequest(
    @SerializedName("user_id") val userId: String,
)
