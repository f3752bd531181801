/*
 * Saves a PushBootstrapConfig under the RuStore-specific push keys with the same null handling as
 * savePushCoreConfig. This keeps the RuStore subscription apart from the general one.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

import ru.selnenor.push.core.PushBootstrapConfig

/**
 * The device id alone goes to the shared PUSH_DEVICE_ID_KEY, so this overwrites the device id that
 * the general and WebSocket savers also write.
 */
internal suspend fun MutablePreferences.saveRuStorePushCoreConfig(config: PushBootstrapConfig) {
    set(TokenManager.PUSH_DEVICE_ID_KEY, config.deviceId)
    set(TokenManager.RUSTORE_PUSH_SUBSCRIPTION_ID_KEY, config.subscriptionId)
    set(TokenManager.RUSTORE_PUSH_PLATFORM_KEY, config.platform)
    set(TokenManager.RUSTORE_PUSH_APP_VARIANT_KEY, config.appVariant.wireName)
    set(TokenManager.RUSTORE_PUSH_TRANSPORT_KEY, config.transport.wireName)
    val endpoint = config.endpoint
    if (endpoint != null) {
        set(TokenManager.RUSTORE_PUSH_ENDPOINT_KEY, endpoint)
    } else {
        remove(TokenManager.RUSTORE_PUSH_ENDPOINT_KEY)
    }
    val metaJson = config.metaJson
    if (metaJson != null) {
        set(TokenManager.RUSTORE_PUSH_META_JSON_KEY, metaJson)
    } else {
        remove(TokenManager.RUSTORE_PUSH_META_JSON_KEY)
    }
    set(TokenManager.RUSTORE_PUSH_STATUS_KEY, config.status)
    set(TokenManager.RUSTORE_PUSH_LAST_SEEN_AT_KEY, config.lastSeenAtIso.orEmpty())
    // A null owner clears the RuStore owner key, and a null last-seen time was stored above as an
    // empty string rather than removed.
    val ownerUserId = config.ownerUserId
    if (ownerUserId != null) {
        set(TokenManager.RUSTORE_PUSH_OWNER_USER_ID_KEY, ownerUserId)
    } else {
        remove(TokenManager.RUSTORE_PUSH_OWNER_USER_ID_KEY)
    }
}
