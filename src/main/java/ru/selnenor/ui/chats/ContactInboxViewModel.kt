/*
 * Keeps the contact inbox's two badge counts current and exposes them, plus two pending
 * open-request ids, from a shared ContactInboxState. On creation and on each refreshBadges call, a
 * coroutine fetches contact requests and then guardian requests from ContactRepository. It turns
 * each result into a count and writes that count back into the state, which publishes it through
 * the flows exposed here.
 */
package ru.selnenor.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.ContactInboxState
import ru.selnenor.data.repository.ContactRepository
import ru.selnenor.platform.core.logging.LogCollector

class ContactInboxViewModel @Inject constructor(
    private val contactRepository: ContactRepository,
    private val contactInboxState: ContactInboxState,
    private val log: LogCollector
) : ViewModel() {
    /**
     * These are the state's own StateFlow references, so every sync or consume applied to
     * ContactInboxState shows up here too.
     */
    val incomingRequestsBadgeCount: StateFlow<Int> = contactInboxState.incomingRequestsBadgeCount
    val guardianApprovalsBadgeCount: StateFlow<Int> = contactInboxState.guardianApprovalsBadgeCount
    val pendingOpenContactsRequestId: StateFlow<String?> = contactInboxState.pendingOpenContactsRequestId
    val pendingGuardianApprovalsRequestId: StateFlow<String?> = contactInboxState.pendingGuardianApprovalsRequestId

    init {
        refreshBadges(source = "init")
    }

    /**
     * Each call launches a separate coroutine in which the guardian refresh waits for the requests
     * refresh, so overlapping calls may interleave; source only tags log lines.
     */
    fun refreshBadges(source: String = "manual") {
        viewModelScope.launch {
            refreshIncomingRequestsBadge(source)
            refreshGuardianApprovalsBadge(source)
        }
    }

    fun consumeContactsOpen() {
        contactInboxState.consumeContactsOpen()
    }

    fun consumeGuardianApprovalsOpen() {
        contactInboxState.consumeGuardianApprovalsOpen()
    }

    private suspend fun refreshIncomingRequestsBadge(source: String) {
        log.iNow(TAG, "event=contact_inbox_requests_refresh_start source=$source")
        // On failure nothing is synced, so the badge keeps its previous value and only a warning
        // is logged.
        contactRepository.getContactRequests()
            .onSuccess { response ->
                // Only incoming requests still waiting for this user's approval count towards the badge
                val incomingCount = response?.incoming
                    ?.count { it.direction == "incoming" && it.state == STATE_PENDING_PEER_APPROVAL }
                    ?: 0
                // For example, three incoming entries with two in pending_peer_approval give 2; a
                // null response or null list gives 0.
                contactInboxState.syncIncomingRequestsCount(incomingCount)
                log.iNow(TAG, "event=contact_inbox_requests_refresh_success source=$source count=$incomingCount")
            }
            .onFailure { error ->
                log.w(TAG, "event=contact_inbox_requests_refresh_failed source=$source message=${error.message ?: "unknown"}")
            }
    }

    private suspend fun refreshGuardianApprovalsBadge(source: String) {
        log.iNow(TAG, "event=contact_inbox_guardian_refresh_start source=$source")
        contactRepository.getGuardianContactRequests()
            .onSuccess { response ->
                val count = response?.requests?.size ?: 0
                contactInboxState.syncGuardianApprovalsCount(count)
                log.iNow(TAG, "event=contact_inbox_guardian_refresh_success source=$source count=$count")
            }
            .onFailure { error ->
                log.w(TAG, "event=contact_inbox_guardian_refresh_failed source=$source message=${error.message ?: "unknown"}")
            }
    }

    companion object {
        private const val TAG = "ContactInboxVM"
        private const val STATE_PENDING_PEER_APPROVAL = "pending_peer_approval"
    }
}
