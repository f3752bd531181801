package ru.selnenor.ui.chats

import ru.selnenor.data.model.ContactRequestSummary

/**
 * Defaults describe an idle screen with no requests, no error and no notice.
 */
data class GuardianApprovalsUiState(
    val requests: List<ContactRequestSummary> = emptyList(),
    val isLoading: Boolean = false,
    /** ID заявки, которая сейчас обрабатывается. */
    val processingRequestId: String? = null,
    val error: GuardianError? = null,
    /** ID строкового ресурса уведомления; null — уведомления нет. */
    val noticeRes: Int? = null,
)
