package ru.selnenor.ui.chats

import android.content.Context
import ru.selnenor.R

/**
 * The localized label of a contact request state as the server sends it, such as
 * "pending_peer_approval". A state this app does not know is shown as it came.
 */
internal fun String.toChatRequestStateLabel(context: Context): String {
    val res = when (this) {
        "pending_peer_approval" -> R.string.chat_request_state_pending_peer
        "pending_guardian_approval" -> R.string.chat_request_state_pending_guardian
        "approved" -> R.string.chat_request_state_approved
        "declined" -> R.string.chat_request_state_declined
        "cancelled" -> R.string.chat_request_state_cancelled
        "expired" -> R.string.chat_request_state_expired
        else -> return this
    }
    return context.getString(res)
}
