/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient.messaging.model

/** A received push message: its data map and optional notification block. */
data class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
)
