package ru.selnenor.data.billing

/** SDK-free product model. */
data class StoreProduct(
    val productId: String,
    val title: String,
    val description: String,
    val priceLabel: String,
)
