/*
 * Holds one privacy exception entry, mapping snake_case JSON keys onto camelCase properties
 * through SerializedName.
 */
package ru.selnenor.data.api

import com.google.gson.annotations.SerializedName

data class PrivacyExceptionEntry(
    @SerializedName("target_user_id") val targetUserId: String,
    val kind: String,
    @SerializedName("display_name") val displayName: String = "",
    val username: String = ""
)
