/*
 * Saves a PushBootstrapConfig under the WebSocket-specific push keys, matching the RuStore variant
 * key for key. This keeps the WebSocket subscription apart from the general and RuStore ones.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

import ru.selnenor.push.core.PushBootstrapConfig

/**
 * The device id still goes to the shared PUSH_DEVICE_ID_KEY, so this overwrites the value the
 * other push savers write.
 */
internal suspend fun MutablePreferences.saveWebSocketPushCoreConfig(config: PushBootstrapConfig) {
    set(TokenManager.PUSH_DEVICE_ID_KEY, config.deviceId)
    set(TokenManager.WS_PUSH_SUBSCRIPTION_ID_KEY, config.subscriptionId)
    set(TokenManager.WS_PUSH_PLATFORM_KEY, config.platform)
    set(TokenManager.WS_PUSH_APP_VARIANT_KEY, config.appVariant.wireName)
    set(TokenManager.WS_PUSH_TRANSPORT_KEY, config.transport.wireName)
    val endpoint = config.endpoint
    if (endpoint != null) {
        set(TokenManager.WS_PUSH_ENDPOINT_KEY, endpoint)
    } else {
        remove(TokenManager.WS_PUSH_ENDPOINT_KEY)
    }
    val metaJson = config.metaJson
    if (metaJson != null) {
        set(TokenManager.WS_PUSH_META_JSON_KEY, metaJson)
    } else {
        remove(TokenManager.WS_PUSH_META_JSON_KEY)
    }
    set(TokenManager.WS_PUSH_STATUS_KEY, config.status)
    set(TokenManager.WS_PUSH_LAST_SEEN_AT_KEY, config.lastSeenAtIso.orEmpty())
    // A null endpoint, meta JSON or owner clears its key, while a null last-seen time becomes an
    // empty string.
    val ownerUserId = config.ownerUserId
    if (ownerUserId != null) {
        set(TokenManager.WS_PUSH_OWNER_USER_ID_KEY, ownerUserId)
    } else {
        remove(TokenManager.WS_PUSH_OWNER_USER_ID_KEY)
    }
}
