/*
 * Emoji status read by Gson; expiresAt stays null when no expiry is sent.
 */
package ru.selnenor.chat.core.premium

import com.google.gson.annotations.SerializedName

data class EmojiStatusDto(
    @SerializedName("emoji") val emoji: String = "",
    @SerializedName("expires_at") val expiresAt: String? = null,
)
