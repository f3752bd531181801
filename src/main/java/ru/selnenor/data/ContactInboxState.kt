/*
 * Holds shared in-memory state for two parallel inboxes, incoming contact requests and guardian
 * approvals, each exposed as read-only StateFlows of a badge count, a refresh counter and a
 * pending open id. Push calls bump the badge and the refresh counter, and notification-tap calls
 * also set the pending id, which a screen observes and then clears with the matching consume call.
 * Sync calls overwrite the badge with a count from the caller.
 */
package ru.selnenor.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Badge counts and deep-link requests for incoming contact requests and guardian approvals. */
@Singleton
class ContactInboxState
    @Inject
    constructor() {
        companion object {
            /**
             * Used as the pending id when a notification has no usable request id, so observers
             * still get a non-null value and open the list itself.
             */
            private const val OPEN_CONTACTS_SENTINEL = "__open_contacts__"
            private const val OPEN_GUARDIAN_APPROVALS_SENTINEL = "__open_guardian_approvals__"
        }

        private val _incomingRequestsBadgeCount = MutableStateFlow(0)
        val incomingRequestsBadgeCount: StateFlow<Int> = _incomingRequestsBadgeCount

        // A counter rather than a flag, so every push emits a new value, since StateFlow skips
        // equal consecutive values.
        private val _incomingRequestsRefreshVersion = MutableStateFlow(0L)
        val incomingRequestsRefreshVersion: StateFlow<Long> = _incomingRequestsRefreshVersion

        private val _pendingOpenContactsRequestId = MutableStateFlow<String?>(null)
        val pendingOpenContactsRequestId: StateFlow<String?> = _pendingOpenContactsRequestId

        private val _guardianApprovalsBadgeCount = MutableStateFlow(0)
        val guardianApprovalsBadgeCount: StateFlow<Int> = _guardianApprovalsBadgeCount

        private val _guardianApprovalsRefreshVersion = MutableStateFlow(0L)
        val guardianApprovalsRefreshVersion: StateFlow<Long> = _guardianApprovalsRefreshVersion

        private val _pendingGuardianApprovalsRequestId = MutableStateFlow<String?>(null)
        val pendingGuardianApprovalsRequestId: StateFlow<String?> = _pendingGuardianApprovalsRequestId

        fun notifyIncomingRequestPush(requestId: String?) {
            // The coerceAtLeast(1) keeps the badge positive if the increment overflows, e.g.
            // Int.MAX_VALUE + 1 wraps negative and becomes 1.
            _incomingRequestsBadgeCount.value = (_incomingRequestsBadgeCount.value + 1).coerceAtLeast(1)
            _incomingRequestsRefreshVersion.value = _incomingRequestsRefreshVersion.value + 1
        }

        // A null or blank id such as "  " falls back to the contacts sentinel.
        fun openContactsFromNotification(requestId: String?) {
            notifyIncomingRequestPush(requestId)
            _pendingOpenContactsRequestId.value =
                requestId?.takeIf { it.isNotBlank() } ?: OPEN_CONTACTS_SENTINEL
        }

        // Negative input clamps to 0, e.g. -3 becomes 0.
        fun syncIncomingRequestsCount(count: Int) {
            _incomingRequestsBadgeCount.value = count.coerceAtLeast(0)
        }

        fun consumeContactsOpen() {
            _pendingOpenContactsRequestId.value = null
        }

        fun notifyGuardianApprovalPush(requestId: String?) {
            _guardianApprovalsBadgeCount.value = (_guardianApprovalsBadgeCount.value + 1).coerceAtLeast(1)
            _guardianApprovalsRefreshVersion.value = _guardianApprovalsRefreshVersion.value + 1
        }

        fun openGuardianApprovalsFromNotification(requestId: String?) {
            // Unlike the contacts path, a tap does not add one: the badge only rises from 0 to 1,
            // so 3 stays 3.
            if (_guardianApprovalsBadgeCount.value < 1) {
                _guardianApprovalsBadgeCount.value = 1
            }
            _guardianApprovalsRefreshVersion.value = _guardianApprovalsRefreshVersion.value + 1
            _pendingGuardianApprovalsRequestId.value =
                requestId?.takeIf { it.isNotBlank() } ?: OPEN_GUARDIAN_APPROVALS_SENTINEL
        }

        fun syncGuardianApprovalsCount(count: Int) {
            _guardianApprovalsBadgeCount.value = count.coerceAtLeast(0)
        }

        fun consumeGuardianApprovalsOpen() {
            _pendingGuardianApprovalsRequestId.value = null
        }
    }
