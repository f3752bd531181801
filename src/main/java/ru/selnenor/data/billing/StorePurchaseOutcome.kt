package ru.selnenor.data.billing

/**
 * Результат store-покупки.
 *
 * - [Submitted] — покупка принята; `orderId` может быть null.
 * - [Failed] — покупка не прошла, причина в [Failed.reason].
 * - [Cancelled] — юзер отменил покупку.
 */
sealed interface StorePurchaseOutcome {
    data class Submitted(
        val purchaseId: String,
        val orderId: String?,
    ) : StorePurchaseOutcome

    data class Failed(val reason: String) : StorePurchaseOutcome

    /**
     * Kept separate from Failed, so a user cancel carries no reason.
     */
    data object Cancelled : StorePurchaseOutcome
}
