package ru.selnenor.chat.core.premium

import com.google.gson.annotations.SerializedName

/**
 * Тело запроса установки emoji-статуса.
 *
 * `expires_at` по умолчанию — пустая строка.
 */
data class SetEmojiStatusRequest(
    @SerializedName("emoji") val emoji: String,
    @SerializedName("expires_at") val expiresAt: String = "",
)
