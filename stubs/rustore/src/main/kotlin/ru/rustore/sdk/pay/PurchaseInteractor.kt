/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.RuStorePaymentException

/** Purchases through the stand-in store, which answers unpaid. */
class PurchaseInteractor internal constructor() {
    /** Purchases are not available. */
    fun getPurchaseAvailability(): Task<PurchaseAvailabilityResult> =
        Task.succeeded(PurchaseAvailabilityResult.Unavailable(RuStorePaymentException(UNPAID)))

    /** Fails with [RuStorePaymentException]. */
    @Suppress("UNUSED_PARAMETER")
    fun purchase(params: ProductPurchaseParams): Task<ProductPurchaseResult> = Task.failed(RuStorePaymentException(UNPAID))

    private companion object {
        const val UNPAID = "stand-in store: unpaid"
    }
}
