package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Public user record. */
data class PublicUser(
    @SerializedName("user_id") val userId: String,
    @SerializedName("username") val username: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("role") val role: String,
    @SerializedName("avatar_icon") val avatarIcon: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
)
