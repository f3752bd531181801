/*
 * Request body naming a category, a target user and a kind for a privacy exception.
 */
package ru.selnenor.data.api

import com.google.gson.annotations.SerializedName

data class SetPrivacyExceptionRequest(
    val category: String,
    @SerializedName("target_user_id") val targetUserId: String,
    val kind: String
)
