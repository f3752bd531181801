/*
 * Describes one blocked user. SerializedName maps the snake_case JSON keys to camelCase
 * properties, and username matches its key unchanged.
 */
package ru.selnenor.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only userId is required when constructing in Kotlin; the other fields default to empty strings.
 */
data class BlockedUserEntry(
    @SerializedName("user_id") val userId: String,
    @SerializedName("display_name") val displayName: String = "",
    val username: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("blocked_at") val blockedAt: String = "",
)
