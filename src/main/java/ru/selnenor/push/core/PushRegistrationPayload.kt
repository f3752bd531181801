/*
 * Registration data built by PushRegistrationCoordinator.plan, which passes a blank endpoint or
 * metaJson as null.
 */
package ru.selnenor.push.core

data class PushRegistrationPayload(
    val deviceId: String,
    val platform: String = "android",
    val appVariant: PushAppVariant,
    val transport: PushTransport,
    val endpoint: String? = null,
    val metaJson: String? = null
)
