/*
 * Gson model of one contact request between an initiator and a target user, carrying both parties'
 * previews, its state, a guardian-approval flag and optional response and expiry details;
 * snake_case JSON keys map through SerializedName, and unannotated fields use the property name.
 */
package ru.selnenor.data.model

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay raw strings, and role, direction and state are unparsed strings; counterparty,
 * the responder fields and expiresAt may be absent.
 */
data class ContactRequestSummary(
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("initiator_id")
    val initiatorId: String,
    @SerializedName("target_user_id")
    val targetUserId: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("display_name")
    val displayName: String,
    val username: String,
    val role: String,
    val direction: String,
    @SerializedName("request_message")
    val requestMessage: String = "",
    val state: String,
    @SerializedName("requires_guardian_approval")
    val requiresGuardianApproval: Boolean,
    @SerializedName("approved_by_guardian_id")
    val approvedByGuardianId: String? = null,
    @SerializedName("responded_by_user_id")
    val respondedByUserId: String? = null,
    @SerializedName("responded_at")
    val respondedAt: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
    val initiator: ContactUserPreview,
    val target: ContactUserPreview,
    val counterparty: ContactUserPreview? = null
)
