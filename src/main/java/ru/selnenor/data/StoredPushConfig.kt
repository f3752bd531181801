/*
 * Holds one stored push subscription as plain strings, where only endpoint and metadata may be
 * null.
 */
package ru.selnenor.data

data class StoredPushConfig(
    val subscriptionId: String,
    val deviceId: String,
    val platform: String,
    val appVariant: String,
    val transport: String,
    val endpoint: String?,
    val metaJson: String?,
    val status: String,
    val lastSeenAt: String,
    val ownerUserId: String
)
