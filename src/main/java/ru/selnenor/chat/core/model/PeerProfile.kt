/*
 * Holds a peer's profile as Gson reads it from JSON. The SerializedName annotations map the
 * snake_case keys onto camelCase properties.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Strings default
 * to empty, flags to false, and the avatar, last-seen and emoji-status fields to null.
 */
data class PeerProfile(
    @SerializedName("user_id")
    val userId: String = "",
    @SerializedName("display_name")
    val displayName: String = "",
    val username: String = "",
    val role: String = "",
    @SerializedName("avatar_icon")
    val avatarIcon: String? = null,
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
    val about: String = "",
    val phone: String = "",
    @SerializedName("birth_date")
    val birthDate: String = "",
    @SerializedName("is_online")
    val isOnline: Boolean = false,
    @SerializedName("last_seen_at")
    val lastSeenAt: String? = null,
    @SerializedName("is_premium")
    val isPremium: Boolean = false,
    @SerializedName("emoji_status")
    val emojiStatus: String? = null,
    @SerializedName("is_bot")
    val isBot: Boolean = false
)
