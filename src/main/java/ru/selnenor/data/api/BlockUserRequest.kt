package ru.selnenor.data.api

import com.google.gson.annotations.SerializedName

/**
 * Names the user to block or unblock.
 */
data class BlockUserRequest(
    @SerializedName("user_id") val userId: String,
)
