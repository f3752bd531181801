/*
 * Immutable screen state for one privacy category: both exception lists, loading and error status,
 * contact picker data and premium flags.
 */
package ru.selnenor.ui.privacy

import ru.selnenor.data.api.PrivacyExceptionEntry
import ru.selnenor.data.model.ContactSummary

/**
 * isLoading defaults to true, so a new state shows loading until data arrives.
 */
data class PrivacyExceptionsUiState(
    val category: String = "",
    val alwaysAllow: List<PrivacyExceptionEntry> = emptyList(),
    val neverAllow: List<PrivacyExceptionEntry> = emptyList(),
    val isLoading: Boolean = true,
    val error: PrivacyExceptionsError? = null,
    val pickerContacts: List<ContactSummary> = emptyList(),
    val pickerKind: String? = null,
    val premiumRequired: Boolean = false,
    val isPremium: Boolean = false,
)
