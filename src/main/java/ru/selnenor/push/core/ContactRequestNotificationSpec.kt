/*
 * Holds the initiator's identity plus ready-made title, message and priority for a contact-request
 * notification.
 */
package ru.selnenor.push.core

data class ContactRequestNotificationSpec(
    val requestId: String?,
    val initiatorId: String,
    val initiatorName: String,
    val initiatorUsername: String?,
    val title: String,
    val message: String,
    val priority: Int
)
