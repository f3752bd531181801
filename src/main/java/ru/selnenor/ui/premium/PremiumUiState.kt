/*
 * Immutable premium screen state; defaults mean a free, idle, non-test account with no message or
 * product.
 */
package ru.selnenor.ui.premium

import ru.selnenor.chat.core.premium.PremiumStatus
import ru.selnenor.data.billing.StoreProduct

data class PremiumUiState(
    val status: PremiumStatus = PremiumStatus.FREE,
    val isProcessing: Boolean = false,
    val isTestAccount: Boolean = false,
    val transientMessage: PremiumMessage? = null,
    val purchasableProduct: StoreProduct? = null
)
