/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient.messaging.model

/** Notification block of a push message. */
data class Notification(
    val title: String? = null,
    val body: String? = null,
)
