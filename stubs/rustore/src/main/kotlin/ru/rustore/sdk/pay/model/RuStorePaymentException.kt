/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay.model

import ru.rustore.sdk.core.exception.RuStoreException

/** Payment errors; [ProductPurchaseCancelled] means the user backed out. */
open class RuStorePaymentException(message: String) : RuStoreException(message) {
    class ProductPurchaseCancelled(message: String) : RuStorePaymentException(message)
}
