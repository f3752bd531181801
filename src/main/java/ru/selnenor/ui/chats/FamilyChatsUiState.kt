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
    val noticeRes: Int? = null,
)
