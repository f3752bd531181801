package ru.selnenor.ui.chats

import ru.selnenor.data.model.Child
import ru.selnenor.data.model.ContactRequestSummary

/**
 * Every field defaults to empty or null, so FamilyChatsUiState() is a blank initial state.
 */
data class FamilyChatsUiState(
    val children: List<Child> = emptyList(),
    val incomingRequests: List<ContactRequestSummary> = emptyList(),
    val outgoingRequests: List<ContactRequestSummary> = emptyList(),
    val isLoadingRequests: Boolean = false,
    val processingRequestId: String? = null,
    val contactNotice: Int? = null,
) {
    /**
     * Requests still waiting for someone: incoming ones first, then outgoing, newest first within
     * each, with a request listed in both kept once.
     */
    fun pendingContactRequests(): List<ContactRequestSummary> =
        (incomingRequests.filter { it.isPendingContactRequest() }.sortedByDescending { it.createdAt } +
            outgoingRequests.filter { it.isPendingContactRequest() }.sortedByDescending { it.createdAt })
            .distinctBy { it.requestId }

    private fun ContactRequestSummary.isPendingContactRequest(): Boolean = state.startsWith("pending")
}
