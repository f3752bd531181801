package ru.selnenor.chat.core.premium

import com.google.gson.annotations.SerializedName

/**
 * DTO статуса подписки.
 *
 * `is_premium` snake_case → `isPremium` field с
 * `@SerializedName("is_premium")`.
 */
data class PremiumStatus(
    @SerializedName("is_premium") val isPremium: Boolean = false,
    val until: String? = null,
    val tier: String? = null,
) {
    companion object {
        /**
         * Equals PremiumStatus(), so a payload with none of the fields parses to a value equal to
         * this.
         */
        val FREE = PremiumStatus(isPremium = false, until = null, tier = null)
    }
}
