/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay

import java.util.UUID
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

/** Purchases through the stand-in store of [client]. */
class PurchaseInteractor internal constructor(private val client: RuStorePayClient) {
    /** Purchases are available only while the client is set to paid. */
    fun getPurchaseAvailability(): Task<PurchaseAvailabilityResult> =
        if (client.paid) {
            Task.succeeded(PurchaseAvailabilityResult.Available)
        } else {
            Task.succeeded(PurchaseAvailabilityResult.Unavailable(RuStorePaymentException(UNPAID)))
        }

    /** Fails with [RuStorePaymentException] unless paid; then submits with fresh ids. */
    fun purchase(params: ProductPurchaseParams): Task<ProductPurchaseResult> =
        if (client.paid) {
            Task.succeeded(
                ProductPurchaseResult(
                    purchaseId = PurchaseId("${params.productId.value}-${UUID.randomUUID()}"),
                    orderId = OrderId(UUID.randomUUID().toString()),
                ),
            )
        } else {
            Task.failed(RuStorePaymentException(UNPAID))
        }

    private companion object {
        const val UNPAID = "stand-in store: unpaid"
    }
}
