/*
 * Identifies the one user to open a private room with, as target_user_id.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class CreatePrivateRoomRequest(
    @SerializedName("target_user_id")
    val targetUserId: String,
)
