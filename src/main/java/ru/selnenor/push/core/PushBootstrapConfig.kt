/*
 * Groups subscription settings with a typed app variant and transport; ownerUserId, endpoint,
 * metaJson and lastSeenAtIso default to null.
 */
package ru.selnenor.push.core

data class PushBootstrapConfig(
    val subscriptionId: String,
    val deviceId: String,
    val platform: String,
    val appVariant: PushAppVariant,
    val transport: PushTransport,
    val ownerUserId: String? = null,
    val status: String,
    val endpoint: String? = null,
    val metaJson: String? = null,
    val lastSeenAtIso: String? = null,
)
