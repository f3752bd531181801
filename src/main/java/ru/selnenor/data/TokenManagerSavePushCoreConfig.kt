/*
 * Writes a PushBootstrapConfig into the same general push keys that savePushConfig fills, storing
 * app variant and transport by their wireName.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

import ru.selnenor.push.core.PushBootstrapConfig

internal suspend fun MutablePreferences.savePushCoreConfig(config: PushBootstrapConfig) {
    set(TokenManager.PUSH_DEVICE_ID_KEY, config.deviceId)
    set(TokenManager.PUSH_SUBSCRIPTION_ID_KEY, config.subscriptionId)
    set(TokenManager.PUSH_PLATFORM_KEY, config.platform)
    set(TokenManager.PUSH_APP_VARIANT_KEY, config.appVariant.wireName)
    set(TokenManager.PUSH_TRANSPORT_KEY, config.transport.wireName)
    // A null endpoint or meta JSON clears its key, so values from a previous config are not left
    // behind.
    val endpoint = config.endpoint
    if (endpoint != null) {
        set(TokenManager.PUSH_ENDPOINT_KEY, endpoint)
    } else {
        remove(TokenManager.PUSH_ENDPOINT_KEY)
    }
    val metaJson = config.metaJson
    if (metaJson != null) {
        set(TokenManager.PUSH_META_JSON_KEY, metaJson)
    } else {
        remove(TokenManager.PUSH_META_JSON_KEY)
    }
    set(TokenManager.PUSH_STATUS_KEY, config.status)
    set(TokenManager.PUSH_LAST_SEEN_AT_KEY, config.lastSeenAtIso.orEmpty())
    // Unlike in savePushConfig, the owner id is optional here and null removes the key, while a
    // null last-seen time above was stored as an empty string instead.
    val ownerUserId = config.ownerUserId
    if (ownerUserId != null) {
        set(TokenManager.PUSH_OWNER_USER_ID_KEY, ownerUserId)
    } else {
        remove(TokenManager.PUSH_OWNER_USER_ID_KEY)
    }
}
