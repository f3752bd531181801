/*
 * Deletes the nine stored entries of the RuStore push registration from a preferences edit, in the
 * same key order as the Google and generic variants, without touching the shared device id under
 * PUSH_DEVICE_ID_KEY.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearRuStorePushConfig() {
    remove(TokenManager.RUSTORE_PUSH_SUBSCRIPTION_ID_KEY)
    remove(TokenManager.RUSTORE_PUSH_PLATFORM_KEY)
    remove(TokenManager.RUSTORE_PUSH_APP_VARIANT_KEY)
    remove(TokenManager.RUSTORE_PUSH_TRANSPORT_KEY)
    remove(TokenManager.RUSTORE_PUSH_ENDPOINT_KEY)
    remove(TokenManager.RUSTORE_PUSH_META_JSON_KEY)
    remove(TokenManager.RUSTORE_PUSH_STATUS_KEY)
    remove(TokenManager.RUSTORE_PUSH_LAST_SEEN_AT_KEY)
    remove(TokenManager.RUSTORE_PUSH_OWNER_USER_ID_KEY)
}
