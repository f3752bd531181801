/*
 * Holds privacy setting values, each property bound to a snake_case JSON key.
 */
package ru.selnenor.data.api

import com.google.gson.annotations.SerializedName

/**
 * The defaults are everybody for every setting except findable_by_name, which defaults to nobody.
 */
data class PrivacySettingsResponse(
    @SerializedName("last_seen") val lastSeen: String = "everybody",
    @SerializedName("calls") val calls: String = "everybody",
    @SerializedName("read_receipts") val readReceipts: String = "everybody",
    @SerializedName("phone") val phone: String = "everybody",
    @SerializedName("voice_messages") val voiceMessages: String = "everybody",
    @SerializedName("findable_by_name") val findableByName: String = "nobody"
)
