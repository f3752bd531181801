/*
 * Describes what a message notification should open: a chat room, contacts or guardian approvals,
 * along with its request code.
 */
package ru.selnenor.push.core

data class PushMessageNotificationIntentSpec(
    val requestCode: Int,
    val title: String,
    val chatRoomId: String? = null,
    val chatRoomName: String? = null,
    val openContacts: Boolean = false,
    val contactRequestId: String? = null,
    val openGuardianApprovals: Boolean = false,
    val guardianRequestId: String? = null,
    val dismissNotificationId: Int = 0
)
