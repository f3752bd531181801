/*
 * Backend stand-in (stubs/backend), not the product's server: a contact request.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * A contact request. States: `pending_guardian` (a child takes part and a guardian must approve
 * first), `pending`, `accepted`, `declined`, `cancelled`.
 */
class ContactRequestState(
    val id: String,
    val initiatorId: String,
    val targetId: String,
    val message: String,
    var state: String,
    val requiresGuardian: Boolean,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var approvedByGuardianId: String? = null
    var respondedByUserId: String? = null
    var respondedAt: Instant? = null
    var updatedAt: Instant = createdAt
}
