/*
 * Holds the guardian-approval screen state as a StateFlow and fills it from the contact
 * repository. It loads on creation, on every screen resume and on each refresh signal from
 * ContactInboxState after the first. Approve and decline both go through performAction, which runs
 * one action at a time. On success it removes the handled request from the list and sets a
 * one-shot notice that the UI clears with consumeNotice. Both loads and successful actions push
 * the new pending count back into ContactInboxState.
 */
package ru.selnenor.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import ru.selnenor.R
import ru.selnenor.data.ContactInboxState
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.data.repository.ContactRepository
import ru.selnenor.platform.core.logging.LogCollector

class GuardianApprovalsViewModel @Inject constructor(
    private val contactRepository: ContactRepository,
    private val contactInboxState: ContactInboxState,
    private val log: LogCollector
) : ViewModel() {

    companion object {
        private const val TAG = "GuardianApprovalsVM"
    }

    /**
     * Every update copies the current value, so fields a step does not touch, such as a pending
     * notice, are kept.
     */
    private val _uiState = MutableStateFlow(GuardianApprovalsUiState())
    val uiState: StateFlow<GuardianApprovalsUiState> = _uiState

    init {
        loadRequests(source = "init")
        viewModelScope.launch {
            // Skip the current version; only later refresh signals trigger a reload.
            contactInboxState.guardianApprovalsRefreshVersion
                .drop(1)
                .collect {
                    loadRequests(source = "push_refresh")
                }
        }
    }

    fun onScreenResumed() {
        loadRequests(source = "resume")
    }

    fun loadRequests(source: String = "manual") {
        // Each call starts its own coroutine and nothing cancels an earlier one, so with
        // overlapping loads the last one to finish sets the list.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            log.iNow(TAG, "event=guardian_contact_requests_load_start source=$source")

            contactRepository.getGuardianContactRequests()
                .onSuccess { response ->
                    val requests = response?.requests ?: emptyList()
                    contactInboxState.syncGuardianApprovalsCount(requests.size)
                    log.iNow(TAG, "event=guardian_contact_requests_load_success source=$source requests=${requests.size}")
                    _uiState.value = _uiState.value.copy(
                        requests = requests,
                        isLoading = false,
                        error = null
                    )
                }
                .onFailure { error ->
                    log.e(TAG, "event=guardian_contact_requests_load_failed source=$source message=${error.message}")
                    // On failure the previously loaded requests stay visible; only the loading
                    // flag and the error change.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = GuardianError.LoadFailed(error)
                    )
                }
        }
    }

    fun approveRequest(requestId: String) {
        performAction(
            requestId = requestId,
            action = "approve",
            successNoticeRes = R.string.guardian_notice_approved
        ) { contactRepository.approveGuardianRequest(requestId) }
    }

    fun declineRequest(requestId: String) {
        performAction(
            requestId = requestId,
            action = "decline",
            successNoticeRes = R.string.guardian_notice_declined
        ) { contactRepository.declineGuardianRequest(requestId) }
    }

    /**
     * The UI calls this after showing the notice, so the same notice is not shown again.
     */
    fun consumeNotice() {
        _uiState.value = _uiState.value.copy(noticeRes = null)
    }

    private fun performAction(
        requestId: String,
        action: String,
        successNoticeRes: Int,
        block: suspend () -> Result<ContactRequestSummary>
    ) {
        val currentState = _uiState.value
        // The check runs before launching, so a call made while another request is still in
        // progress is dropped, not queued.
        if (currentState.processingRequestId != null) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(processingRequestId = requestId, error = null)

            log.iNow(TAG, "event=guardian_contact_request_action_start action=$action request_id=$requestId")

            block()
                .onSuccess { updatedRequest ->
                    val remainingRequests = _uiState.value.requests.filterNot { it.requestId == requestId }
                    contactInboxState.syncGuardianApprovalsCount(remainingRequests.size)
                    log.iNow(
                        TAG,
                        "event=guardian_contact_request_action_success action=$action request_id=$requestId state=${updatedRequest.state}"
                    )
                    _uiState.value = _uiState.value.copy(
                        requests = remainingRequests,
                        processingRequestId = null,
                        error = null,
                        noticeRes = successNoticeRes
                    )
                }
                .onFailure { error ->
                    log.e(
                        TAG,
                        "event=guardian_contact_request_action_failed action=$action request_id=$requestId message=${error.message}"
                    )
                    // The request stays in the list so the user can try again, and
                    // processingRequestId is cleared to unblock further actions.
                    _uiState.value = _uiState.value.copy(
                        processingRequestId = null,
                        error = GuardianError.ActionFailed(error)
                    )
                }
        }
    }
}
