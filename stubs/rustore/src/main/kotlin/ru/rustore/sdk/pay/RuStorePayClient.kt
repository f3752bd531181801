/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay

/** Pay client stand-in. It answers unpaid: purchases fail and the catalogue is empty. */
class RuStorePayClient private constructor() {
    val purchaseInteractor: PurchaseInteractor = PurchaseInteractor()

    val productInteractor: ProductInteractor = ProductInteractor()

    companion object {
        /** The process-wide client. */
        val instance: RuStorePayClient by lazy { RuStorePayClient() }
    }
}
