/*
 * Writes a PushBootstrapConfig into a preferences edit as the Google push registration, putting
 * the device id under the shared PUSH_DEVICE_ID_KEY and the two enums by their wireName.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.selnenor.push.core.PushBootstrapConfig

internal fun MutablePreferences.saveGooglePushCoreConfig(config: PushBootstrapConfig) {
    set(TokenManager.PUSH_DEVICE_ID_KEY, config.deviceId)
    set(TokenManager.GOOGLE_PUSH_SUBSCRIPTION_ID_KEY, config.subscriptionId)
    set(TokenManager.GOOGLE_PUSH_PLATFORM_KEY, config.platform)
    set(TokenManager.GOOGLE_PUSH_APP_VARIANT_KEY, config.appVariant.wireName)
    set(TokenManager.GOOGLE_PUSH_TRANSPORT_KEY, config.transport.wireName)
    // set returns Unit, so the run branch fires only when the field is null; removing the key then
    // keeps a value from an earlier save from lingering.
    config.endpoint?.let { set(TokenManager.GOOGLE_PUSH_ENDPOINT_KEY, it) }
        ?: run { remove(TokenManager.GOOGLE_PUSH_ENDPOINT_KEY) }
    config.metaJson?.let { set(TokenManager.GOOGLE_PUSH_META_JSON_KEY, it) }
        ?: run { remove(TokenManager.GOOGLE_PUSH_META_JSON_KEY) }
    set(TokenManager.GOOGLE_PUSH_STATUS_KEY, config.status)
    set(TokenManager.GOOGLE_PUSH_LAST_SEEN_AT_KEY, config.lastSeenAtIso.orEmpty())
    // Unlike lastSeenAtIso, which is stored as an empty string when null, a null owner id removes
    // its key.
    config.ownerUserId?.let { set(TokenManager.GOOGLE_PUSH_OWNER_USER_ID_KEY, it) }
        ?: run { remove(TokenManager.GOOGLE_PUSH_OWNER_USER_ID_KEY) }
}
