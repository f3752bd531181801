/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.core.feature.model

import ru.rustore.sdk.core.exception.RuStoreException

/** Whether an SDK feature can be used on this device; [Unavailable] carries the reason. */
sealed class FeatureAvailabilityResult {
    object Available : FeatureAvailabilityResult()

    data class Unavailable(val cause: RuStoreException) : FeatureAvailabilityResult()
}
