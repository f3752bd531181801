/*
 * Wraps the RuStore Pay SDK behind suspend calls that return app-level models: an availability
 * status, a product list, or a purchase outcome. Each public method first reads the lazily built
 * client and returns a fallback result when it is null. Otherwise it turns the SDK Task into a
 * suspending value through awaitResult. It then maps SDK types into the app models. Thrown errors
 * are caught by runCatching and become fallback values or class-name reasons.
 */
package ru.selnenor.data.billing

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.AppUserId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.RuStorePaymentException

/**
 * RuStore Pay boundary (Android).
 *
 * We only:
 *  1. request availability,
 *  2. fetch product metadata,
 *  3. call `purchase(...)` and report the submitted `purchaseId`.
 */
class StoreBillingGateway(context: Context) {

    private val appContext = context.applicationContext
    private var initFailure: String? = null

    /**
     * Evaluated once, on first access; initFailure is written as a side effect of this block, so
     * it is only meaningful after client has been read.
     */
    private val client: RuStorePayClient? by lazy {
        // The console app id is empty in this build.
        if ("".isBlank()) {
            initFailure = "no_console_app_id"
            null
        } else {
            runCatching { RuStorePayAccessors.instance() }
                .onFailure { initFailure = "init_${it.javaClass.simpleName}" }
                .getOrNull()
        }
    }

    suspend fun availability(): BillingAvailability {
        // The elvis order matters: client is evaluated first, which fills initFailure before it is
        // read as the reason.
        val payClient = client ?: return BillingAvailability.Unavailable(initFailure ?: "client_unavailable")
        return runCatching {
            when (val result = awaitResult(RuStorePayAccessors.purchases(payClient).getPurchaseAvailability())) {
                is PurchaseAvailabilityResult.Available ->
                    BillingAvailability.Available
                is PurchaseAvailabilityResult.Unavailable ->
                    BillingAvailability.Unavailable(result.cause.javaClass.simpleName)
                else ->
                    BillingAvailability.Unavailable("unknown_result")
            }
        }.getOrElse { BillingAvailability.Unavailable(it.javaClass.simpleName) }
    }

    suspend fun products(productIds: List<String>): List<StoreProduct> {
        // A missing client and any SDK failure both yield an empty list, so callers cannot tell an
        // error apart from an empty catalogue.
        val payClient = client ?: return emptyList()
        return runCatching {
            val interactor = RuStorePayAccessors.products(payClient)
            // Missing optional title, description or price label become empty strings.
            awaitResult(interactor.getProducts(productIds.map { ProductId(it) })).map { product ->
                StoreProduct(
                    productId = product.productId.value,
                    title = product.title?.value.orEmpty(),
                    description = product.description?.value.orEmpty(),
                    priceLabel = product.amountLabel?.value.orEmpty(),
                )
            }
        }.getOrElse { emptyList() }
    }

    suspend fun purchase(productId: String, appUserId: String?): StorePurchaseOutcome {
        val payClient = client ?: return StorePurchaseOutcome.Failed("client_init_failed")
        return runCatching {
            val interactor = RuStorePayAccessors.purchases(payClient)
            val purchase = awaitResult(
                interactor.purchase(
                    ProductPurchaseParams(
                        productId = ProductId(productId),
                        appUserId = appUserId?.let { AppUserId(it) },
                    )
                )
            )
            // orderId is optional in the SDK response and is passed through as null when absent.
            StorePurchaseOutcome.Submitted(
                purchase.purchaseId.value,
                purchase.orderId?.value,
            )
        }.getOrElse { error ->
            if (error is RuStorePaymentException.ProductPurchaseCancelled) {
                StorePurchaseOutcome.Cancelled
            } else {
                // The reason is just the exception's simple class name, for example
                // "IllegalStateException".
                StorePurchaseOutcome.Failed(error.javaClass.simpleName)
            }
        }
    }

    /**
     * Bridges the callback-based Task into a coroutine; the isActive checks drop any callback that
     * arrives after the coroutine was cancelled.
     */
    private suspend fun <T> awaitResult(task: Task<T>): T = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            task.addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
            cont.invokeOnCancellation {
                // Wrapped in runCatching so a failure while cancelling the task is not thrown from
                // the cancellation handler.
                runCatching { task.cancel() }
            }
        }
    }
}
