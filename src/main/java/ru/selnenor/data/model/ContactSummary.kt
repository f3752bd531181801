/*
 * Gson model of one contact, with snake_case keys mapped through SerializedName; sourceRequestId
 * is optional, and the timestamps are kept as raw strings.
 */
package ru.selnenor.data.model

import com.google.gson.annotations.SerializedName

data class ContactSummary(
    @SerializedName("contact_id")
    val contactId: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("display_name")
    val displayName: String,
    val username: String,
    val role: String,
    val state: String,
    @SerializedName("source_request_id")
    val sourceRequestId: String? = null,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
