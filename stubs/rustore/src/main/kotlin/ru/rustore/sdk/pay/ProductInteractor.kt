/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId

/** Product catalogue of the stand-in store, which lists nothing for sale. */
class ProductInteractor internal constructor() {
    /** Answers an empty list for any [productIds]. */
    @Suppress("UNUSED_PARAMETER")
    fun getProducts(productIds: List<ProductId>): Task<List<Product>> = Task.succeeded(emptyList())
}
