/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.core.exception

/** Base of the stand-in SDK's errors. */
open class RuStoreException(message: String) : RuntimeException(message)
