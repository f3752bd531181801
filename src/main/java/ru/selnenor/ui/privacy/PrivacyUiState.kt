package ru.selnenor.ui.privacy

/**
 * A fresh instance is loading and not yet loaded, and every setting defaults to everybody except
 * findableByName.
 */
data class PrivacyUiState(
    val lastSeen: String = "everybody",
    val calls: String = "everybody",
    val readReceipts: String = "everybody",
    val phone: String = "everybody",
    val voiceMessages: String = "everybody",
    // findable_by_name defaults to nobody.
    val findableByName: String = "nobody",
    val isLoading: Boolean = true,
    val isLoaded: Boolean = false,
    // Current error, null when there is none.
    val error: PrivacyError? = null,
    // Pending upsell dialogs for read receipts and voice messages.
    val readReceiptsUpsellPending: Boolean = false,
    val voiceUpsellPending: Boolean = false,
)
