/*
 * Deletes the nine stored entries of the WebSocket push registration, keyed by the WS_PUSH_
 * constants, from a preferences edit; absent keys are skipped and PUSH_DEVICE_ID_KEY remains.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearWebSocketPushConfig() {
    remove(TokenManager.WS_PUSH_SUBSCRIPTION_ID_KEY)
    remove(TokenManager.WS_PUSH_PLATFORM_KEY)
    remove(TokenManager.WS_PUSH_APP_VARIANT_KEY)
    remove(TokenManager.WS_PUSH_TRANSPORT_KEY)
    remove(TokenManager.WS_PUSH_ENDPOINT_KEY)
    remove(TokenManager.WS_PUSH_META_JSON_KEY)
    remove(TokenManager.WS_PUSH_STATUS_KEY)
    remove(TokenManager.WS_PUSH_LAST_SEEN_AT_KEY)
    remove(TokenManager.WS_PUSH_OWNER_USER_ID_KEY)
}
