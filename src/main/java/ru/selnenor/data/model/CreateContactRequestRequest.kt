/*
 * Names the target user through the target_user_id key, with request_message defaulting to an
 * empty string.
 */
package ru.selnenor.data.model

import com.google.gson.annotations.SerializedName

data class CreateContactRequestRequest(
    @SerializedName("target_user_id") val targetUserId: String,
    @SerializedName("request_message") val requestMessage: String = ""
)
