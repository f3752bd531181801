/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay.model

/** A product of the store catalogue. */
data class Product(
    val productId: ProductId,
    val title: ProductTitle? = null,
    val description: ProductDescription? = null,
    val amountLabel: AmountLabel? = null,
)
