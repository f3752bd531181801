package ru.selnenor.data.billing

// Доступность магазина покупок.
sealed interface BillingAvailability {
    /**
     * Carries no data; only Unavailable holds a reason why purchases are unavailable.
     */
    data object Available : BillingAvailability

    // Причина недоступности.
    data class Unavailable(val reason: String) : BillingAvailability
}
