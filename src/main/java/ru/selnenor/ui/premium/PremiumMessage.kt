/*
 * Closed set of premium-screen outcomes; only activation success carries data, an until string.
 */
package ru.selnenor.ui.premium

sealed interface PremiumMessage {
    data class Activated(val until: String) : PremiumMessage
    object ActivateFailed : PremiumMessage
    object PurchaseFailed : PremiumMessage
    object PurchaseSubmitted : PremiumMessage
}
