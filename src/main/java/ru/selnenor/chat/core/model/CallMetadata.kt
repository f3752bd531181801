/*
 * Holds call metadata mapped from snake_case JSON keys; any absent field defaults to null, zero or
 * false.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Метаданные звонка.
 */
data class CallMetadata(
    @SerializedName("call_id") val callId: String? = null,
    @SerializedName("call_type") val callType: String? = null,
    val outcome: String? = null,
    val duration: Int = 0,
    @SerializedName("is_group") val isGroup: Boolean = false,
    val participants: Int = 0,
    @SerializedName("joined_user_ids") val joinedUserIds: List<String>? = null
) {
    /**
     * Each flag is an exact, case-sensitive string match, so a null callType or outcome makes it
     * false.
     */
    val isVideo: Boolean get() = callType == "video"
    val isAnswered: Boolean get() = outcome == "answered"
    val isMissed: Boolean get() = outcome == "missed"
    val isDeclined: Boolean get() = outcome == "declined"
}
