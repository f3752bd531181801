package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import ru.selnenor.data.model.ContactRequestSummary

/**
 * The pending contact requests above the app contacts tab, with the busy request taken from
 * [uiState].
 */
@Composable
internal fun PendingRequestsSection(
    requests: List<ContactRequestSummary>,
    uiState: FamilyChatsUiState,
    onOpenRequest: (ContactRequestSummary) -> Unit,
) {
    PendingRequestSection(
        requests = requests,
        processingRequestId = uiState.processingRequestId,
        onRequestClick = onOpenRequest,
    )
}
