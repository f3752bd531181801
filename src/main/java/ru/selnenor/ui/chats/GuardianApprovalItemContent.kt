/*
 * Renders one row of a lazy list of contact requests as a GuardianApprovalCard. It reads the
 * request by index from the held list and sends approve and reject taps to the view model by
 * request id.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.selnenor.data.model.ContactRequestSummary

internal class GuardianApprovalItemContent(
    private val items: List<ContactRequestSummary>,
    private val viewModel: GuardianApprovalsViewModel,
    private val uiState: State<GuardianApprovalsUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val request = items[index]
        // Only the request currently being handled shows the busy state
        val isProcessing = uiState.value.processingRequestId == request.requestId
        // Keyed on viewModel and request, so the same lambda is kept across recompositions until
        // either key changes.
        val onApprove = remember(viewModel, request) {
            { viewModel.approveRequest(request.requestId) }
        }
        val onReject = remember(viewModel, request) {
            { viewModel.declineRequest(request.requestId) }
        }

        GuardianApprovalCard(
            request = request,
            isProcessing = isProcessing,
            onApprove = onApprove,
            onReject = onReject
        )
    }
}
