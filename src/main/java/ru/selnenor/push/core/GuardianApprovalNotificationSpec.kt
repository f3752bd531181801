/*
 * Approval notification fields with no defaults; only requestId and targetUsername may be null.
 */
package ru.selnenor.push.core

data class GuardianApprovalNotificationSpec(
    val requestId: String?,
    val childId: String,
    val childName: String,
    val targetDisplayName: String,
    val targetUsername: String?,
    val title: String,
    val message: String,
    val priority: Int,
)
