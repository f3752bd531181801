/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pay.model

/** Whether purchases can be made; [Unavailable] carries the reason. */
sealed class PurchaseAvailabilityResult {
    object Available : PurchaseAvailabilityResult()

    data class Unavailable(val cause: Throwable) : PurchaseAvailabilityResult()
}
