/*
 * Describes a partial privacy update whose JSON keys match those of PrivacySettingsResponse.
 */
package ru.selnenor.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and Gson's default settings leave null fields out, so only the
 * given values are serialized.
 */
data class UpdatePrivacyRequest(
    @SerializedName("last_seen") val lastSeen: String? = null,
    @SerializedName("calls") val calls: String? = null,
    @SerializedName("read_receipts") val readReceipts: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("voice_messages") val voiceMessages: String? = null,
    @SerializedName("findable_by_name") val findableByName: String? = null
)
