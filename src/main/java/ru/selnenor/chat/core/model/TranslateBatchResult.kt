/*
 * Outcome of a batch translation: translated items, a premium-subscription requirement, or a
 * caught failure.
 */
package ru.selnenor.chat.core.model

/** Результат батч-перевода на уровне API. */
sealed class TranslateBatchResult {
    data class Success(val items: List<TranslateBatchItem>) : TranslateBatchResult()
    object PremiumRequired : TranslateBatchResult()
    data class Error(val throwable: Throwable) : TranslateBatchResult()
}
