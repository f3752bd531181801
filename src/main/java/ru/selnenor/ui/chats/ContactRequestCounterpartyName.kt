package ru.selnenor.ui.chats

import ru.selnenor.data.model.ContactRequestSummary

/**
 * The name of the other side of a contact request: the counterparty the server names, else the
 * initiator of an incoming request or the target of an outgoing one. A blank display name falls
 * back to the username.
 */
internal fun ContactRequestSummary.counterpartyName(): String {
    val other = counterparty ?: if (direction == "incoming") initiator else target
    return other.displayName.ifBlank { other.username }.ifBlank { displayName.ifBlank { username } }
}
